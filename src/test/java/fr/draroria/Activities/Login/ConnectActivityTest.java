/*
 * Tests the sign-in screen reached from home. It covers a successful sign-in that opens the main
 * screen and stores the user, refusals for a wrong password and for an unknown pseudo, a password
 * reset using the code the test server prints, and the refusals of a reset for an empty pseudo, an
 * unknown pseudo and an account made with Google.
 */
package fr.draroria.Activities.Login;

import android.app.Activity;
import android.widget.TextView;

import com.amplifyframework.core.Amplify;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.draroria.Activities.MainActivity;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectActivityTest extends AccountScreens {

    /**
     * Opens the sign-in screen from home and returns it.
     */
    private static Activity connect() {
        Activity home = home();
        click(home, R.id.pseudo_connect);
        return next(home);
    }

    private static void signIn(Activity connect, String pseudo, String password) {
        type(connect, R.id.pseudoTextConnect, pseudo);
        type(connect, R.id.passwordTextConnect, password);
        click(connect, R.id.buttonNextConnect);
    }

    @Test
    public void signInOpensTheMainScreen() throws Exception {
        String pseudo = account();
        Activity connect = connect();
        signIn(connect, pseudo, PASSWORD);
        assertEquals(MainActivity.class.getName(), opened(connect));
        stored(pseudo);
    }

    @Test
    public void wrongPasswordAndUnknownPseudoAreRefused() {
        String pseudo = account();
        Activity connect = connect();
        signIn(connect, pseudo, "mauvais12");
        // A wrong password is reported under the password field.
        shows(connect, R.id.passwordConnectLayout, "Pseudo ou mot de passe incorrect");
        signIn(connect, newPseudo(), PASSWORD);
        // An unknown pseudo gets the generic toast instead. The button label is unchanged, no one
        // is signed in and no screen was opened.
        toast("Une erreur est survenue, veuillez réessayer plus tard");
        assertEquals("Se connecter", ((TextView) connect.findViewById(R.id.textConnect)).getText().toString());
        assertNull(Amplify.Auth.getCurrentUser());
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    /** The code comes by mail: here, the server's standard output. */
    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        String pseudo = account();
        Activity connect = connect();
        type(connect, R.id.pseudoTextConnect, pseudo);
        // The test server prints the reset code to standard output, so output is captured while
        // the request runs and restored in finally, even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        System.setOut(new PrintStream(mail, true));
        try {
            click(connect, R.id.passForgot);
            // The list of starts for a result is the app's: the earlier starts come first.
            waitFor(() -> (started[0] = shadowOf(connect).getNextStartedActivityForResult()) != null && started[0].requestCode == 3);
        } finally {
            System.setOut(out);
        }
        shadowOf(connect).getNextStartedActivity(); // the same start, in the list of all starts
        // Only the six digits following this pseudo's line are taken as the code.
        Matcher code = Pattern.compile("reset code for " + pseudo + ": (\\d{6})").matcher(mail.toString());
        assertTrue(mail.toString(), code.find());
        Activity forgot = start(ForgotPasswordActivity.class, started[0].intent);
        String title = ((TextView) forgot.findViewById(R.id.title_1)).getText().toString();
        // The title ends with the masked address: the pseudo's first letter, three stars and the
        // domain.
        assertTrue(title, title.endsWith(" sur " + pseudo.charAt(0) + "***@mail.example"));
        type(forgot, R.id.codeForgotText, code.group(1));
        type(forgot, R.id.newPassForgotText, "nouveaumdp2");
        click(forgot, R.id.buttonNext);
        assertTrue(forgot.isFinishing());
        // The reset screen's result is handed back by hand, which is what makes the sign-in screen
        // show its toast.
        shadowOf(connect).receiveResult(started[0].intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        toast("Mot de passe modifié !");

        // After the reset, the old password is refused and the new one opens the main screen.
        signIn(connect, pseudo, PASSWORD);
        shows(connect, R.id.passwordConnectLayout, "Pseudo ou mot de passe incorrect");
        signIn(connect, pseudo, "nouveaumdp2");
        assertEquals(MainActivity.class.getName(), opened(connect));
        stored(pseudo);
    }

    @Test
    public void resetNeedsAKnownMailAccount() throws Exception {
        String social = googleAccount();
        Activity connect = connect();
        click(connect, R.id.passForgot);
        // Three refusals in turn: an empty pseudo, an unknown pseudo, and an account created
        // through Google. None of them opens a screen.
        shows(connect, R.id.pseudoConnectLayout, "Le pseudo ne peut pas être vide");
        type(connect, R.id.pseudoTextConnect, newPseudo());
        click(connect, R.id.passForgot);
        shows(connect, R.id.pseudoConnectLayout, "Pseudo incorrect");
        type(connect, R.id.pseudoTextConnect, social);
        click(connect, R.id.passForgot);
        toast("Impossible de réinitialiser le mot de passe d'un compte créé via Google");
        assertNull(shadowOf(connect).getNextStartedActivity());
    }
}
