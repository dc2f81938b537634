/*
 * Drives the sign-in home screen through social sign-in and checks where each account lands. The
 * browser set up by installBrowser must exist before a social button is clicked; without it the
 * app only shows a toast and signs nobody in. A first sign-in lands on the pseudo screen under a
 * temporary tmp_ id. A Google account that already has a stored pseudo goes straight to
 * MainActivity.
 */
package fr.draroria.Activities.Login;

import android.app.Activity;

import com.amplifyframework.core.Amplify;

import org.json.JSONObject;
import org.junit.Test;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Register.RegisterSocialPseudoActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeActivityTest extends AccountScreens {

    /** Google: a new account (tmp_ id) chooses its pseudo, leaves the newsletter unticked, reaches MainActivity. */
    @Test
    public void socialSignInChoosesAPseudo() throws Exception {
        installBrowser();
        Activity home = home();
        click(home, R.id.buttonConnectgoogle);
        Activity choose = next(home);
        assertEquals(RegisterSocialPseudoActivity.class, choose.getClass());
        // The temporary id is tmp_ followed by exactly ten digits. The provider's user name is
        // read next so it can later be matched against the userID the server stores with the
        // chosen pseudo.
        assertTrue(AppSharedPreference.getUserId(context()).matches("tmp_\\d{10}"));
        String provider = Amplify.Auth.getCurrentUser().getUsername();
        String pseudo = newPseudo();
        type(choose, R.id.pseudoTextRegistrer, pseudo);
        shows(choose, R.id.pseudoRegistrerLayout, "Ce pseudo est disponible !");
        // The terms box must be ticked before the next button leads on to MainActivity.
        click(choose, R.id.checkbox_cgu);
        click(choose, R.id.buttonNextPseudo);
        assertEquals(MainActivity.class.getName(), opened(choose));
        JSONObject details = stored(pseudo);
        assertEquals(provider, details.getString("userID"));
        // optBoolean defaults to true here, so the wait ends only once the server holds an
        // emailOptIn field set to false, matching the newsletter box left unticked.
        waitFor(() -> !get("/users/" + pseudo + "/details").optBoolean("emailOptIn", true));
    }

    /** Back from the pseudo screen signs the social account out; the same account comes back to choose its pseudo. */
    @Test
    public void backSignsTheSocialAccountOut() {
        installBrowser();
        Activity home = home();
        click(home, R.id.buttonConnectFb);
        Activity choose = next(home);
        String provider = Amplify.Auth.getCurrentUser().getUsername();
        assertTrue(provider.startsWith("facebook_"));
        click(choose, R.id.previous);
        assertTrue(choose.isFinishing());
        // Sign-out completes asynchronously, so the test waits for no current user before clicking
        // the same button again.
        waitFor(() -> Amplify.Auth.getCurrentUser() == null);
        click(home, R.id.buttonConnectFb);
        assertEquals(RegisterSocialPseudoActivity.class.getName(), opened(home));
        // The same provider user name shows the same account signed back in and, still without a
        // pseudo, was sent to choose one.
        assertEquals(provider, Amplify.Auth.getCurrentUser().getUsername());
    }

    /** Only an id of the tmp_ form is sent to choose a pseudo; no browser, no social sign-in. */
    @Test
    public void onlyATmpIdChoosesAPseudo() throws Exception {
        // installBrowser has not run yet in this test, so the click can only show the toast below.
        Activity home = home();
        click(home, R.id.buttonConnectgoogle);
        toast("Impossible d'accéder au navigateur de l'appareil pour vous connecter à Google");
        assertNull(Amplify.Auth.getCurrentUser());

        installBrowser();
        // With an account whose pseudo is stored, the click must open MainActivity and finish the
        // home screen. The stored userID must not be a temporary tmp_ one.
        String pseudo = googleAccount();
        click(home, R.id.buttonConnectgoogle);
        assertEquals(MainActivity.class.getName(), opened(home));
        assertTrue(home.isFinishing());
        assertFalse(stored(pseudo).getString("userID").startsWith("tmp_"));
    }
}
