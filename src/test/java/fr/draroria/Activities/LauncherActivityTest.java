/*
 * Checks where the launcher sends the user in three states of the app: first start, tutorial done
 * with no one signed in, and a signed-in user.
 */
package fr.draroria.Activities;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.Activities.Tutorial.TutorialActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;

import static org.junit.Assert.assertEquals;

public class LauncherActivityTest extends AppTest {

    /**
     * Starts the launcher and returns the class of the activity it starts next.
     */
    private Class<?> route() {
        Activity launcher = start(LauncherActivity.class, new Intent(context(), LauncherActivity.class));
        return next(launcher).getClass();
    }

    @Test
    public void firstStartShowsTheTutorial() {
        // A fresh state with the tutorial not completed goes to the tutorial.
        assertEquals(TutorialActivity.class, route());
    }

    @Test
    public void noOneSignedInOpensHome() {
        AppSharedPreference.setGlobalTutorialCompleted(context(), true);
        assertEquals(HomeActivity.class, route());
    }

    @Test
    public void aSignedInUserReachesTheMainScreen() {
        signIn();
        assertEquals(MainActivity.class, route());
    }
}
