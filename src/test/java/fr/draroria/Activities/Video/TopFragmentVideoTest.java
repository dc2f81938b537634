/*
 * Drives the video player that opens when a clip is tapped in a list of MainActivity, after
 * private clips are uploaded to the test server. Each test signs in a new account, uploads clips,
 * opens MainActivity and plays one clip, then works main.topFragmentVideo, its ExoPlayer and the
 * drag view that holds it. The first test checks the stream, the list of neighbouring clips and
 * the server's view count. The second walks every control in one sequence, each step starting from
 * the state the last one left. The third checks that a quality dialog does not outlive a recreated
 * activity.
 */
package fr.draroria.Activities.Video;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.AccountAdapter;
import fr.draroria.Extensions.DragView.CustomDragSource;
import fr.draroria.Extensions.Player.TrackSelectionDialog;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopFragmentVideoTest extends PlayerTestBase {

    private static int icon(ImageView v) {
        // Robolectric's shadow records which resource id a drawable was built from, so the test
        // can tell which icon a button shows by comparing ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aClipTappedInAListPlaysItsStreamCountsAViewAndListsItsNeighbours() throws Exception {
        String pseudo = signIn();
        // Both clips get an empty match id, so they are private clips, and the tapped clip has a
        // neighbour in the list below the player.
        uploadClip(pseudo, "", "fail");
        uploadClip(pseudo, "", "wow");
        MainActivity main = main();
        RecyclerView account = accountList(main, 1, 2);
        Video playing = play(main, account, 0);
        TopFragmentVideo top = main.topFragmentVideo;
        // the tapped clip, its HLS stream prepared in ExoPlayer
        assertEquals(((Video) ((AccountAdapter) account.getAdapter()).getItem(0)).getNode_id(), playing.getNode_id());
        // The uri points at an HLS playlist, so the player is given the server's stream and not
        // the uploaded file.
        assertTrue(playing.getUri().toString().endsWith("/index.m3u8"));
        assertEquals(playing.getUri(), top.player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(top.player.getPlayWhenReady());
        // header, title, then both clips with the tapped one selected
        await(() -> main.bottomFragmentVideo.videos.size() == 4);
        assertEquals(Arrays.asList(17, 4, 11, 11), types(main));
        // The selected position counts the header and title rows, so 2 is the first row after
        // them, matching the row types asserted just above.
        assertEquals(2, main.bottomFragmentVideo.selectedPosition);
        // the view was counted by the server
        assertEquals("1", served(playing.getNode_id()).getHitCount());
    }

    @Test
    public void theControlsPauseMinimizeDragGoFullscreenSlowDownPickAQualityAndClose() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, "", "wow");
        MainActivity main = main();
        play(main, accountList(main, 1, 1), 0);
        TopFragmentVideo top = main.topFragmentVideo;
        CustomDragSource drag = main.videoDragView;
        ImageView miniPause = main.findViewById(R.id.ivPause);
        // pause from the player's controller: the mini player's button follows
        top.simpleExoPlayerView.findViewById(R.id.exo_pause).performClick();
        assertFalse(top.player.getPlayWhenReady());
        assertEquals(R.drawable.exo_controls_play, icon(miniPause));
        // slow motion and back
        click(main, R.id.exo_slow_mo);
        // A delta of 0 makes the speed check exact, so 0.5 must be set precisely and the second
        // click must restore exactly 1.
        assertEquals(0.5f, top.player.getPlaybackParameters().speed, 0);
        click(main, R.id.exo_slow_mo);
        assertEquals(1f, top.player.getPlaybackParameters().speed, 0);
        // quality: the more sheet, then the track dialog
        click(main, R.id.exo_more);
        inWindows(R.id.exo_quality).performClick();
        idleFor(0);
        assertTrue(top.getChildFragmentManager().getFragments().get(0) instanceof TrackSelectionDialog);
        assertTrue(windowTexts().contains("Auto"));
        ((TrackSelectionDialog) top.getChildFragmentManager().getFragments().get(0)).dismiss();
        idleFor(0);
        // fullscreen by button, then by turning the phone
        Dialog fullscreen = ReflectionHelpers.getField(top, "mFullScreenDialog");
        click(main, R.id.exo_full);
        assertTrue(fullscreen.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        top.simpleExoPlayerView.findViewById(R.id.exo_full).performClick();
        assertFalse(fullscreen.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Auto-rotate is switched on and simulated time is advanced before each orientation event.
        // After 0 and then 270 degrees fullscreen is open, and after 350 it is closed again.
        Settings.System.putInt(main.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        idleFor(1400);
        top.myOrientationEventListener.onOrientationChanged(0);
        top.myOrientationEventListener.onOrientationChanged(270);
        assertTrue(fullscreen.isShowing());
        idleFor(1400);
        top.myOrientationEventListener.onOrientationChanged(350);
        assertFalse(fullscreen.isShowing());
        // minimize by the back arrow, play from the mini player, maximize, minimize by Back
        top.simpleExoPlayerView.findViewById(R.id.exo_back).performClick();
        await(drag::isMinimize);
        miniPause.performClick();
        assertTrue(top.player.getPlayWhenReady());
        assertEquals(R.drawable.ic_pause_24dp, icon(miniPause));
        click(main, R.id.ivExpand);
        await(drag::isMaximize);
        main.onBackPressed();
        await(drag::isMinimize);
        // a drag of the mini player upwards maximizes it
        View frames = (View) drag.getFrameFirst().getParent();
        long t = SystemClock.uptimeMillis();
        float x = frames.getLeft() + 10, y = frames.getTop() + 10;
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            drag.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
        }
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 500, 0));
        await(drag::isMaximize);
        // close from the mini player: the player and its list are dropped
        top.simpleExoPlayerView.findViewById(R.id.exo_back).performClick();
        await(drag::isMinimize);
        click(main, R.id.ivClose);
        await(drag::isClose);
        // Closing from the mini player sets the player field to null and empties the neighbour
        // list.
        assertNull(top.player);
        assertTrue(main.bottomFragmentVideo.videos.isEmpty());
    }

    @Test
    public void aQualityDialogOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, "", "wow");
        MainActivity main = main();
        play(main, accountList(main, 1, 1), 0);
        click(main, R.id.exo_more);
        inWindows(R.id.exo_quality).performClick();
        idleFor(0);
        // the system recreates the screen, as on a theme or language change or a restored process
        started.get(started.size() - 1).recreate();
        idleFor(0);
        // After recreate, the same controller hands back the new MainActivity instance.
        MainActivity again = (MainActivity) started.get(started.size() - 1).get();
        // Every top-level fragment's child fragments are searched, because the track dialog was
        // attached as a child of the player fragment.
        for (Fragment f : again.getSupportFragmentManager().getFragments()) {
            assertTrue(f.getChildFragmentManager().getFragments().stream().noneMatch(c -> c instanceof TrackSelectionDialog));
        }
    }
}
