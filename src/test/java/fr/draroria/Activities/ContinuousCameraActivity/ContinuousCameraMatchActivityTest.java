package fr.draroria.Activities.ContinuousCameraActivity;

import android.app.Application;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Match;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContinuousCameraMatchActivityTest extends CameraTestBase {

    @Test
    public void aHighlightBecomesAClipListedFirstInTheDrawerBeforeTheMatchsClipsOnTheServer() throws Exception {
        main("football");
        String id = match("us-st-aubin", "fc-val-brenne", null, -10 * MINUTE);
        // One clip on the server for this match, so the drawer starts with one row.
        uploadClip(AppSharedPreference.getUserId(context()), id, "fail");
        Match match = Match.getMatchObject(server("/matches/" + id));
        ContinuousCameraMatchActivity camera = filming(ContinuousCameraMatchActivity.class, match);
        assertEquals(1, drawer(camera, 1).size());

        // a tap on the countdown cancels the highlight
        ShadowChoreographer.setPaused(true);
        click(camera, R.id.capture_button1);
        // Half-way through a countdown, so the cancel tap stops the highlight before it is saved.
        idle(1500);
        click(camera, R.id.layout_cancel1);
        assertEquals("Action annulée", toast());
        // Waiting past the countdown shows that nothing was saved late: still one row.
        idle(3000);
        assertEquals(1, drawer(camera, 1).size());

        click(camera, R.id.capture_button2);
        idle(3500);
        List<Video> rows = drawer(camera, 2);
        assertEquals("But capturé !", toast());
        File clip = new File(rows.get(0).getFilePath());
        assertEquals(User.getFinalVideoFolder(context()), clip.getParentFile());
        assertTrue(clip.getName(), clip.getName().matches(id + "~\\d{13}~point~" + AppSharedPreference.getUserId(context()) + "~football\\.mp4"));
        // The new local clip is listed first with type 2, and the server clip follows with type 0
        // and its own action.
        assertEquals(2, rows.get(0).getType());
        assertEquals(0, rows.get(1).getType());
        assertEquals("fail", rows.get(1).getAction());
    }

    @Test
    public void aFullPhoneKeepsNoClipAndSaysSo() throws Exception {
        main("football");
        Match match = Match.getMatchObject(server("/matches/" + match("us-st-aubin", "fc-val-brenne", null, -10 * MINUTE)));
        ContinuousCameraMatchActivity camera = filming(ContinuousCameraMatchActivity.class, match);
        // a large storage with 400 kB left
        ShadowStatFs.registerStats(User.getVideoFolder(context()), 100_000, 100, 100);
        click(camera, R.id.capture_button2);
        // Every toast shown so far is searched, not only the latest, so a later toast cannot hide
        // the message.
        await(() -> {
            for (Toast t : shadowOf((Application) context()).getShownToasts()) {
                if (texts(t.getView()).contains("Espace de stockage insuffisant :(")) return true;
            }
            return false;
        });
        assertEquals(0, User.getFinalVideoFolder(context()).list().length);
    }
}
