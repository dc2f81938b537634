/*
 * Runs the sign-up screens from the home page to the main screen, then checks on the server what
 * was stored. A second test types rejected pseudos into the pseudo step and checks each error text
 * and that Next stays inert. Each step is reached by clicking Next and then opening the activity
 * it started.
 */
package fr.draroria.Activities.Register;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;

import fr.draroria.Activities.Login.AccountScreens;
import fr.draroria.Activities.MainActivity;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterPseudoActivityTest extends AccountScreens {

    /** Pseudo, mail, password (newsletter left unticked), then the new account is signed in. */
    @Test
    public void signUpWithMail() throws Exception {
        Activity home = home();
        click(home, R.id.buttonRegister);
        Activity step = next(home);
        String pseudo = newPseudo();
        type(step, R.id.pseudoTextRegistrer, pseudo);
        shows(step, R.id.pseudoRegistrerLayout, "Ce pseudo est disponible !");
        click(step, R.id.buttonNextPseudo);
        step = next(step);
        type(step, R.id.mailTextRegistrer, pseudo + "@mail.example");
        shows(step, R.id.mailRegistrerLayout, "Adresse mail disponible !");
        click(step, R.id.buttonNextMail);
        step = next(step);
        type(step, R.id.passwordTextRegistrer, PASSWORD);
        // Only the terms box is ticked, so the account should end up with its mail opt-in false.
        click(step, R.id.checkbox_cgu);
        click(step, R.id.buttonNextPassword);
        step = next(step);
        assertEquals("Bienvenue " + pseudo + " !\nTon compte est créé.", ((TextView) step.findViewById(R.id.title_1)).getText().toString());
        click(step, R.id.buttonNextCompleted);
        assertEquals(MainActivity.class.getName(), opened(step));
        JSONObject details = stored(pseudo);
        assertEquals(pseudo + "@mail.example", details.getString("email"));
        // `optBoolean` defaults to true, so a missing field keeps the wait going until the server
        // stores false.
        waitFor(() -> !get("/users/" + pseudo + "/details").optBoolean("emailOptIn", true));
    }

    /** 2 to 17 letters or digits, no reserved word, not taken; anything else leaves Next inert. */
    @Test
    public void pseudoRules() {
        String taken = account();
        Activity step = start(RegisterPseudoActivity.class, new Intent(context(), RegisterPseudoActivity.class));
        // These are 18 letters (one over the limit), a space, the reserved word, an underscore,
        // and the taken pseudo in upper case.
        String[][] refused = {{"abcdefghijklmnopqr", "Ce pseudo est trop long..."}, {"mon pseudo", "Pseudo non valide"},
                {"ReMatch75", "Pseudo non valide"}, {"joueur_1", "Caractères autorisés : A-Z, 0-9"},
                {taken.toUpperCase(), "Ce pseudo est déjà utilisé !"}};
        for (String[] pseudo : refused) {
            type(step, R.id.pseudoTextRegistrer, pseudo[0]);
            shows(step, R.id.pseudoRegistrerLayout, pseudo[1]);
            click(step, R.id.buttonNextPseudo);
            assertNull(pseudo[0], shadowOf(step).getNextStartedActivity());
        }
        type(step, R.id.pseudoTextRegistrer, "a");
        // A single letter shows no error at all.
        assertNull(((TextInputLayout) step.findViewById(R.id.pseudoRegistrerLayout)).getError());
        type(step, R.id.pseudoTextRegistrer, "abcdefghijklmnopq");
        // 17 letters, the longest allowed, is reported as available.
        shows(step, R.id.pseudoRegistrerLayout, "Ce pseudo est disponible !");
    }
}
