/*
 * Checks that a capture on the private camera screen, opened with no match, is saved in the
 * private video folder, with -1 where a match id would be and the action fail for the third
 * capture button.
 */
package fr.draroria.Activities.ContinuousCameraActivity;

import org.junit.Test;

import java.io.File;
import java.util.List;

import fr.draroria.AppSharedPreference;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContinuousCameraPrivateActivityTest extends CameraTestBase {

    @Test
    public void aSkillsHighlightIsAPrivateClip() {
        main("basketball");
        ContinuousCameraMatchActivity camera = filming(ContinuousCameraPrivateActivity.class, null);
        click(camera, R.id.capture_button3);
        List<Video> rows = drawer(camera, 1);
        assertEquals("Action capturée !", toast());
        File clip = new File(rows.get(0).getFilePath());
        assertEquals(User.getPrivateVideoFolder(context()), clip.getParentFile());
        // The name pattern is -1, a 13-digit number, the action, the user id and the sport, joined
        // by tildes.
        assertTrue(clip.getName(), clip.getName().matches("-1~\\d{13}~fail~" + AppSharedPreference.getUserId(context()) + "~basketball\\.mp4"));
    }
}
