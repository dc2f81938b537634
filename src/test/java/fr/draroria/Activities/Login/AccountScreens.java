/*
 * Shared helpers for the account screen tests. Some set up the app (start at home, register a
 * browser, create e-mail or Google accounts through Amplify) and others wait on what a screen
 * shows (field errors, toasts, the next activity started). get reads JSON from the test server,
 * and stored checks the server's user details against the stored preferences. Each wait polls with
 * waitFor, and the helpers that check a message rethrow its timeout with the text actually shown.
 */
package fr.draroria.Activities.Login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;
import fr.draroria.Models.User;
import fr.draroria.TestInitializer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the account screens' tests share: the start, typing, the messages shown, accounts made beforehand. */
public abstract class AccountScreens extends AppTest {

    /** The start with the tutorial seen and no one signed in: HomeActivity. */
    public static Activity home() {
        // With the tutorial marked done and no user signed in, the launcher's next activity is the
        // home screen.
        AppSharedPreference.setGlobalTutorialCompleted(context(), true);
        return next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
    }

    /** A browser offering Custom Tabs, as a phone has one. */
    public static void installBrowser() {
        // Registers an activity handling browsable http and https views and a service answering
        // the Custom Tabs action, so a lookup for either finds one.
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** Types into a field, then lets the 300 ms pause before a check pass. */
    public static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits until the field's layout shows the message. */
    public static void shows(Activity a, int layout, String message) {
        TextInputLayout l = a.findViewById(layout);
        try {
            // String.valueOf turns a missing error into "null" so the comparison never throws. On
            // timeout, the error is rethrown with the text actually shown.
            waitFor(() -> message.equals(String.valueOf(l.getError())));
        } catch (AssertionError e) {
            throw new AssertionError("expected \"" + message + "\", shown: " + l.getError());
        }
    }

    public static void toast(String message) {
        try {
            // The same wait as for field errors, applied to the text of the latest toast.
            waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("expected \"" + message + "\", toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for the activity to open another; returns its class name (not started). */
    public static String opened(Activity from) {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait. Taking it
        // removes it from the list of starts.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    /** The user's details on the server; asserts they are the ones stored by User.saveUserPreferences. */
    public static JSONObject stored(String pseudo) throws JSONException {
        JSONObject details = get("/users/" + pseudo + "/details");
        // The stored id, pseudo and level must equal those the server gives.
        assertEquals(details.getString("userID"), AppSharedPreference.getUserId(context()));
        assertEquals(pseudo, AppSharedPreference.getUserName(context()));
        assertEquals(details.getInt("level"), AppSharedPreference.retreiveLevelUser(context()));
        return details;
    }

    public static JSONObject get(String path) {
        // The \A delimiter makes next() return the whole response body. Reading and parsing errors
        // become assertion errors.
        try (Scanner in = new Scanner(new URL(TestInitializer.server.baseUrl() + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** An e-mail account made as the sign-up screen makes it, not signed in. */
    public static String account() {
        String pseudo = newPseudo();
        Object[] result = new Object[1];
        Amplify.Auth.signUp(pseudo, PASSWORD, AuthSignUpOptions.builder()
                .userAttribute(AuthUserAttributeKey.email(), pseudo + "@mail.example").build(), r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        return pseudo;
    }

    /** A Google account whose sign-up is complete (pseudo chosen), signed out again. */
    public static String googleAccount() throws JSONException {
        String pseudo = newPseudo();
        Object[] result = new Object[1];
        // Signs in through Google's web flow. The slot is then reset so it can serve the next
        // wait.
        Amplify.Auth.signInWithSocialWebUI(AuthProvider.google(), null, r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        result[0] = null;
        // Finishes the social sign-up with the signed-in user's id and the new pseudo, and asserts
        // it succeeded before signing out.
        User.completeSocialSignUp(new JSONObject().put("providerId", Amplify.Auth.getCurrentUser().getUsername())
                .put("preferredUsername", pseudo), new User.socialSignUpListener() {
            public void onResponse() {
                result[0] = true;
            }

            public void onError() {
                result[0] = false;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(true, result[0]);
        result[0] = null;
        Amplify.Auth.signOut(() -> result[0] = true, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        return pseudo;
    }
}
