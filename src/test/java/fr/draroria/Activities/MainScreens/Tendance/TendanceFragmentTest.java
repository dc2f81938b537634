/*
 * Checks the News tab feed against the server's top actions file. It waits for the feed's single
 * player to reach `STATE_READY`, then compares the adapter's video ids with the football entries
 * of that file. It then works the first card: slow motion, fullscreen, the share popup, comments
 * and the author's page. `player` finds the player view in a view tree, and `popup` finds a window
 * by its text, because popups sit in their own windows and not under the activity's views.
 */
package fr.draroria.Activities.MainScreens.Tendance;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.Comment.CommentActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.MainActivityTest;
import fr.draroria.Activities.Users.UsersFragment;
import fr.draroria.Adapters.TendancesAdapter.Adapter.VideoRecyclerViewAdapter;
import fr.draroria.Adapters.TendancesAdapter.UI.ExoPlayerRecyclerView;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.CardPlayer.PlayerViewCustomLayout;
import fr.draroria.Models.Share;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TendanceFragmentTest extends PageTest {

    /** The player view of the feed, inside a card or in the fullscreen dialog. */
    private static PlayerViewCustomLayout player(View root) {
        // Depth-first, it returns the first match found. A leaf that is not a `ViewGroup` fails
        // the loop test at once and yields null.
        if (root instanceof PlayerViewCustomLayout) {
            return (PlayerViewCustomLayout) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            PlayerViewCustomLayout found = player(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Share keeps its popup in a static: one an earlier test's screen left open (a process per start here) blocks it. */
    @Before
    public void noSharePopupLeftOpen() throws Exception {
        Field popup = Share.class.getDeclaredField("optionspu");
        popup.setAccessible(true);
        // Clears the static before each test, so `Share` opens a fresh popup.
        popup.set(null, null);
    }

    /** The window (a popup) showing this text over the screen, or null. */
    private static View popup(MainActivity main, String text) {
        // The shadow window manager lists every view added as a window, and this returns the first
        // whose texts contain the given text.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (texts(v).contains(text)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void theNewsTabPlaysTheSportsTopVideosAndOpensTheirCommentsShareAndAuthor() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, addMatch("us-st-aubin", "fc-val-brenne"), "point");
        MainActivity main = MainActivityTest.mainScreen("Football");
        // its coach mark seen (MainActivityTest shows it)
        AppSharedPreference.setFirstTimeNews(main, false);
        click(main, R.id.nav_news);
        ExoPlayerRecyclerView feed = main.findViewById(R.id.recycler_view_tendances);
        // Waits for the feed to attach a player view and for that player to finish buffering.
        settle(() -> player(feed) != null && player(feed).getPlayer().getPlaybackState() == Player.STATE_READY);
        // the server's feed, this sport's only, most popular first
        JSONArray top = get("/tops/topActions.json").getJSONArray("topActions");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < top.length(); i++) {
            JSONObject item = top.getJSONObject(i);
            if (item.getString("sportID").equals("football")) {
                // Inserting at index 0 reverses the file's order. Football entries a, b, c give
                // the expected order c, b, a.
                expected.add(0, item.getString("id"));
            }
        }
        VideoRecyclerViewAdapter adapter = (VideoRecyclerViewAdapter) feed.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            shown.add(adapter.getItem(i).getVideo_id());
        }
        assertEquals(expected, shown);
        // the first card plays
        View card = feed.findViewHolderForAdapterPosition(0).itemView;
        PlayerViewCustomLayout playerView = player(feed);
        // The feed keeps one player view, and here it is inside the first card's video layout.
        assertSame(card.findViewById(R.id.video_layout), playerView.getParent());
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        assertEquals(adapter.getItem(0).getAuthor(), text(card, R.id.author));
        assertEquals(adapter.getItem(0).getHitCount() + " vues", text(card, R.id.video_views_count));
        // slow motion, on and off
        playerView.findViewById(R.id.exo_slow_mo).performClick();
        // The delta of 0 requires exactly half speed, and the second tap restores exactly 1.
        assertEquals(0.5f, playerView.getPlayer().getPlaybackParameters().speed, 0);
        playerView.findViewById(R.id.exo_slow_mo).performClick();
        assertEquals(1f, playerView.getPlayer().getPlaybackParameters().speed, 0);
        // fullscreen: the same player in a dialog, and back to the card
        Player player = playerView.getPlayer();
        playerView.findViewById(R.id.exo_full).performClick();
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen.isShowing());
        // Fullscreen moves the same `Player` instance into the dialog's view, and closing it moves
        // the instance back to the card.
        assertSame(player, ((PlayerViewCustomLayout) fullscreen.findViewById(R.id.simpleExoView)).getPlayer());
        fullscreen.findViewById(R.id.exo_full).performClick();
        assertFalse(fullscreen.isShowing());
        assertSame(player, playerView.getPlayer());
        // share, then a tap outside closes it
        card.findViewById(R.id.share_video_layout).performClick();
        idle(500);
        View share = popup(main, "Partager la vidéo");
        // An `ACTION_OUTSIDE` touch is what a popup gets for a tap beyond its bounds, and it
        // dismisses the share popup.
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(500);
        assertNull(popup(main, "Partager la vidéo"));
        // comments
        card.findViewById(R.id.comment_video_layout).performClick();
        ShadowActivity.IntentForResult comments = shadowOf(main).getNextStartedActivityForResult();
        // Comments open for result with request code 800, and they carry the card's video as the
        // "video" extra.
        assertEquals(800, comments.requestCode);
        assertEquals(CommentActivity.class.getName(), comments.intent.getComponent().getClassName());
        assertEquals(adapter.getItem(0).getVideo_id(), ((Video) comments.intent.getSerializableExtra("video")).getNode_id());
        // the author's page, on the News tab
        card.findViewById(R.id.author).performClick();
        // The author's tap swaps tab 2's fragment for a `UsersFragment`, so the test waits for
        // that before reading its `pseudoText`.
        settle(() -> MainActivityTest.tab(main, 2) instanceof UsersFragment);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(adapter.getItem(0).getAuthor(), ((UsersFragment) MainActivityTest.tab(main, 2)).pseudoText);
    }
}
