/*
 * Follows the training button from the main screen: the camera permission is granted at its
 * prompt, then the private-mode confirmation opens. The first Filmer opens the tutorial with no
 * match, and the tutorial starts the private camera by itself. Once the tutorial and camera have
 * each run, a second press goes straight to the private camera in a new task that replaces the old
 * one.
 */
package fr.draroria.Activities.SearchMatch;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraPrivateActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivateModeConfirmationActivityTest extends MatchTestBase {

    @Test
    public void theTrainingButtonLeadsThroughTheSkillsTutorialOnceThenStraightToThePrivateCamera() throws Exception {
        MainActivity main = main("football");
        // The tutorial screen plays the skills video, so the test waits until the video is fully
        // downloaded.
        tutorial("skills");
        deny(CAMERA);
        click(main, R.id.training);
        answer(main, true);
        PrivateModeConfirmationActivity confirmation = (PrivateModeConfirmationActivity) next(main);
        assertTrue(texts(confirmation.getWindow().getDecorView()).containsAll(List.of("Mode SKILLS", "Filmer")));

        click(confirmation, R.id.buttonFilm);
        Intent tutorial = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(TutorialCameraActivity.class.getName(), tutorial.getComponent().getClassName());
        // Private mode films without a match, so the intent carries no match extra.
        assertFalse(tutorial.hasExtra("match"));
        TutorialCameraActivity video = (TutorialCameraActivity) start(TutorialCameraActivity.class, tutorial);
        // No tap is needed: the tutorial starts the camera on its own, and await polls until it
        // has.
        await(() -> shadowOf(video).peekNextStartedActivity() != null);
        Intent camera = shadowOf(video).getNextStartedActivity();
        assertEquals(ContinuousCameraPrivateActivity.class.getName(), camera.getComponent().getClassName());
        // The camera screen is run once before the second press.
        start(ContinuousCameraPrivateActivity.class, camera);

        click(confirmation, R.id.buttonFilm);
        camera = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(ContinuousCameraPrivateActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.getFlags());
    }
}
