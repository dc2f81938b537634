/*
 * Plays the rugby tutorial video in TutorialCameraActivity for a given match, and checks that
 * ContinuousCameraMatchActivity is started for that same match, replacing the task, only once
 * playback has ended.
 */
package fr.draroria.Activities.Tutorial;

import android.content.Intent;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.SearchMatch.MatchTestBase;
import fr.draroria.Models.Match;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialCameraActivityTest extends MatchTestBase {

    @Test
    public void theSportsTutorialFetchedAtStartPlaysThenTheMatchCameraOpens() throws Exception {
        main("rugby");
        tutorial("rugby");
        Match match = new Match();
        match.setId("m-tuto");
        TutorialCameraActivity tuto = start(TutorialCameraActivity.class,
                new Intent(context(), TutorialCameraActivity.class).putExtra("match", match));
        Player player = ((PlayerView) tuto.findViewById(R.id.tuto_video_view)).getPlayer();
        // Waits until more than a second has played, so the timeline bar has had time to advance
        // while the camera must not have been started yet.
        await(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() > 1000);
        // the server's tutorial lasts 3 s
        assertEquals(3000, player.getDuration(), 100);
        assertTrue(((ProgressBar) tuto.findViewById(R.id.timeline)).getProgress() > 300);
        assertNull(shadowOf(tuto).peekNextStartedActivity());

        // Only the end of the 3 s video may start the camera, and the player must be in
        // STATE_ENDED by then.
        await(() -> shadowOf(tuto).peekNextStartedActivity() != null);
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        Intent camera = shadowOf(tuto).getNextStartedActivity();
        assertEquals(ContinuousCameraMatchActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("m-tuto", ((Match) camera.getSerializableExtra("match")).getId());
        // Exact equality: the intent must carry NEW_TASK and CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.getFlags());
    }
}
