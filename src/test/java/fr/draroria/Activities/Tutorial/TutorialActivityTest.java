/*
 * Drives the first-run path: launching on a fresh install lands on TutorialActivity, and each of
 * its two exits, the last page's button or "Passer", must open HomeActivity and store completion,
 * which a second launch checks by going straight to HomeActivity.
 */
package fr.draroria.Activities.Tutorial;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TutorialActivityTest extends AppTest {

    /**
     * Starts LauncherActivity and returns the activity it went on to, so the result shows which
     * screen the launcher picks for what is stored now.
     */
    private Activity launch() {
        return next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
    }

    /** Fresh install: the tutorial's three pages, then "C'est parti !" to HomeActivity, where the next start goes. */
    @Test
    public void lastPageButtonCompletesTheTutorial() {
        Activity tutorial = launch();
        assertEquals(TutorialActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.am_view_pager);
        Button next = tutorial.findViewById(R.id.nextButton);
        click(tutorial, R.id.nextButton);
        assertEquals(1, pager.getCurrentItem());
        // Previous undoes next (page 1 back to 0), and the button keeps its "Suivant" label while
        // not on the last page.
        click(tutorial, R.id.previousButton);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Suivant", next.getText().toString());
        click(tutorial, R.id.nextButton);
        // Two more next clicks reach page 2, the last of three, where the label turns into "C'est
        // parti !".
        click(tutorial, R.id.nextButton);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("C'est parti !", next.getText().toString());
        click(tutorial, R.id.nextButton);
        assertEquals(HomeActivity.class, next(tutorial).getClass());
        assertTrue(tutorial.isFinishing());
        assertTrue(AppSharedPreference.globalTutorialCompleted(context()));
        assertEquals(HomeActivity.class, launch().getClass());
    }

    @Test
    public void passerCompletesTheTutorial() {
        Activity tutorial = launch();
        assertEquals("Passer", ((TextView) tutorial.findViewById(R.id.passTutorial)).getText().toString());
        click(tutorial, R.id.passTutorial);
        assertEquals(HomeActivity.class, next(tutorial).getClass());
        assertEquals(HomeActivity.class, launch().getClass());
    }
}
