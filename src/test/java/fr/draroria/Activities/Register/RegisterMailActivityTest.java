/*
 * Checks that the mail step shows the right error under the field for a malformed or already used
 * address, and that Next then starts nothing.
 */
package fr.draroria.Activities.Register;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import fr.draroria.Activities.Login.AccountScreens;
import fr.draroria.R;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterMailActivityTest extends AccountScreens {

    /** A well-formed address no account uses; anything else leaves Next inert. */
    @Test
    public void mailRules() {
        String taken = account();
        // The step is started with a fresh pseudo as its "pseudo" extra.
        Activity step = start(RegisterMailActivity.class, new Intent(context(), RegisterMailActivity.class).putExtra("pseudo", newPseudo()));
        String[][] refused = {{"joueur@", "Adresse mail non valide"}, {"joueur mail.example", "Adresse mail non valide"},
                {taken.toUpperCase() + "@mail.example", "Cette adresse mail est déjà utilisée !"}};
        for (String[] mail : refused) {
            type(step, R.id.mailTextRegistrer, mail[0]);
            shows(step, R.id.mailRegistrerLayout, mail[1]);
            click(step, R.id.buttonNextMail);
            // The typed address is the failure message, so a failure names the input.
            assertNull(mail[0], shadowOf(step).getNextStartedActivity());
        }
    }
}
