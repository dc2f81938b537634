/*
 * Drives the account settings screen, reached by settings() from the Account tab. labels reads the
 * row names from the adapter itself, so the lists include rows scrolled off screen; a social
 * account gets one row fewer, with no password change. The tests check the intents each row
 * starts, the wifi-only switch against VideoService, password change, sign-out and account
 * deletion. Sign-out and deletion both end on HomeActivity with no Amplify user. contacts reads,
 * by reflection on the test server's private store, the mails it received, so the deletion request
 * can be counted and read.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.core.Amplify;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.SettingsAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.Activities.Login.AccountScreens;
import fr.draroria.R;
import fr.draroria.Services.TransferService;
import fr.draroria.Services.VideoService;
import fr.draroria.TestInitializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAccountActivityTest extends PageTest {

    /** A browser with Custom Tabs, as a phone has: the sign-out hands its package to the sign-in service. */
    @Before
    public void installBrowser() {
        // Runs before each test, so every sign-out finds a browser;
        // signOutNeedsNoCustomTabsBrowser removes it again.
        AccountScreens.installBrowser();
    }

    @Test
    public void rowsOpenWhatTheyName() {
        signIn();
        SettingsAccountActivity settings = settings();
        RecyclerView list = settings.findViewById(R.id.recyclerSettings);
        assertEquals(Arrays.asList("Autoriser les notifications", "Envoyer mes vidéos uniquement en wifi", "Modifier mon mot de passe",
                "Politique de confidentialité", "Conditions Générales d'Utilisation", "Contact", "Evaluez-nous", "Déconnexion",
                "Supprimer mon compte"), labels(list));

        // The switch, not the row, opens the system notification settings for this app's package.
        row(list, "Autoriser les notifications").findViewById(R.id.activate_setting).performClick();
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(settings.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(row(list, "Politique de confidentialité"), "Politique de confidentialité");
        assertEquals("https://www.appmaker.example/privacypolicy", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(row(list, "Conditions Générales d'Utilisation"), "Conditions Générales d'Utilisation");
        assertEquals("https://www.appmaker.example/cgu", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(row(list, "Contact"), "Contact");
        // Contact wraps a send intent, with the contact address as recipient, inside a chooser.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No store app: the store page opens in the browser
        shadowOf(settings.getApplication()).checkActivities(true);
        tap(row(list, "Evaluez-nous"), "Evaluez-nous");
        assertEquals("https://play.google.com/store/apps/details?id=" + settings.getPackageName(),
                shadowOf(settings).getNextStartedActivity().getDataString());
        // With the store app, its page of the app
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // A VIEW filter with the default category and the market scheme lets an implicit market:
        // intent resolve to the added activity.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(store, market);
        tap(row(list, "Evaluez-nous"), "Evaluez-nous");
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void reboundRowsKeepOnlyTheirOwnControls() {
        signIn();
        SettingsAccountActivity settings = settings();
        RecyclerView list = settings.findViewById(R.id.recyclerSettings);
        // the rows are bound again, each on a holder another row had
        list.getAdapter().notifyDataSetChanged();
        idle(100);
        View notifications = row(list, "Autoriser les notifications");
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.activate_setting).getVisibility());
        // A click on the row itself must start no activity and open no dialog; only its switch
        // acts.
        notifications.performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiOnlyUploadWaitsForWifi() throws Exception {
        String pseudo = signIn();
        SettingsAccountActivity settings = settings();
        View wifi = row(settings.findViewById(R.id.recyclerSettings), "Envoyer mes vidéos uniquement en wifi").findViewById(R.id.activate_setting);
        wifi.performClick();
        // Each click on the switch flips the stored wifi-only setting.
        assertTrue(AppSharedPreference.UploadOnlyWifi(context()));
        // then a clip filmed in private mode waits on the phone
        File clip = new File(User.getPrivateVideoFolder(context()), "-1~" + System.currentTimeMillis() + "~wow~" + pseudo + "~football.mp4");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        // The file is empty, so Robolectric's retriever is given a 2000 ms duration to report for
        // it.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Drains the started-service queue so the checks below see only services started from here
        // on.
        while (shadowOf(settings.getApplication()).getNextStartedService() != null) {
            // forgets the services started before
        }
        // Robolectric's phone is on mobile data, its wifi off
        VideoService.getInstance().restartService();
        // After the pause no service has been started, since the phone has no wifi and the setting
        // asks for it.
        pause(1500);
        assertNull(shadowOf(settings.getApplication()).getNextStartedService());

        wifi.performClick();
        assertFalse(AppSharedPreference.UploadOnlyWifi(context()));
        VideoService.getInstance().restartService();
        // The one-slot array lets the lambda keep the intent it takes off the queue.
        Intent[] upload = new Intent[1];
        settle(() -> (upload[0] = shadowOf(settings.getApplication()).getNextStartedService()) != null);
        // The service is stopped once the intent is captured, so it starts nothing further.
        VideoService.getInstance().stopService();
        assertEquals(TransferService.class.getName(), upload[0].getComponent().getClassName());
        // The upload intent carries a Video whose name is the waiting file's name.
        assertEquals(clip.getName(), ((Video) upload[0].getSerializableExtra("video")).getName());
    }

    @Test
    public void changedPasswordSignsIn() {
        String pseudo = signIn();
        SettingsAccountActivity settings = settings();
        tap(row(settings.findViewById(R.id.recyclerSettings), "Modifier mon mot de passe"), "Modifier mon mot de passe");
        Activity update = next(settings);
        ((EditText) update.findViewById(R.id.oldPassText)).setText("pasleboncode");
        ((EditText) update.findViewById(R.id.newPassText)).setText("nouveaupasse9");
        click(update, R.id.buttonNext);
        // A wrong old password keeps the screen open with an error message.
        settle(() -> find(update.getWindow().getDecorView(), "Mot de passe incorrect") != null);
        ((EditText) update.findViewById(R.id.oldPassText)).setText(PASSWORD);
        click(update, R.id.buttonNext);
        // With the right old password the screen finishes and confirms with a toast.
        settle(update::isFinishing);
        assertEquals("Mot de passe modifié !", ShadowToast.getTextOfLatestToast());

        tap(row(settings.findViewById(R.id.recyclerSettings), "Déconnexion"), "Déconnexion");
        Activity home = next(settings);
        // After sign-out, the pseudo sign-in with the new password must reach MainActivity.
        click(home, R.id.pseudo_connect);
        Activity connect = next(home);
        ((EditText) connect.findViewById(R.id.pseudoTextConnect)).setText(pseudo);
        ((EditText) connect.findViewById(R.id.passwordTextConnect)).setText("nouveaupasse9");
        click(connect, R.id.buttonNextConnect);
        assertEquals(MainActivity.class, next(connect).getClass());
    }

    @Test
    public void signOutOpensHomeNowAndAtTheNextStart() {
        signIn();
        SettingsAccountActivity settings = settings();
        tap(row(settings.findViewById(R.id.recyclerSettings), "Déconnexion"), "Déconnexion");
        Activity home = next(settings);
        assertEquals(HomeActivity.class, home.getClass());
        // The mask keeps only these two flags, so the check needs both set, whatever other flags
        // the intent has.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(settings.isFinishing());
        assertNull(Amplify.Auth.getCurrentUser());
        // Sign-out leaves no current Amplify user, and the stored user name reads back empty.
        assertEquals("", AppSharedPreference.getUserName(context()));
        // A later start through the launcher also goes to the home screen.
        assertEquals(HomeActivity.class, next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class))).getClass());
    }

    @Test
    public void signOutNeedsNoCustomTabsBrowser() {
        signIn();
        SettingsAccountActivity settings = settings();
        // Removes the browser that installBrowser added before this test.
        shadowOf(settings.getPackageManager()).removeActivity(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        tap(row(settings.findViewById(R.id.recyclerSettings), "Déconnexion"), "Déconnexion");
        assertEquals(HomeActivity.class, next(settings).getClass());
        assertNull(Amplify.Auth.getCurrentUser());
    }

    @Test
    public void deleteAccountSendsTheRequestThenSignsOut() throws Exception {
        String pseudo = signIn();
        SettingsAccountActivity settings = settings();
        // The count is taken before the request, so get(sent) below is the first mail received
        // after it.
        int sent = contacts().size();
        tap(row(settings.findViewById(R.id.recyclerSettings), "Supprimer mon compte"), "Supprimer mon compte");
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.delete_button).performClick();
        assertEquals(HomeActivity.class, next(settings).getClass());
        assertEquals(sent + 1, contacts().size());
        String mail = contacts().get(sent);
        // The mail must name the pseudo and the account's mail address, which is built from the
        // pseudo.
        assertTrue(mail.contains("pseudo : " + pseudo) && mail.contains(pseudo + "@mail.example"));
        assertNull(Amplify.Auth.getCurrentUser());
    }

    @Test
    public void socialAccountHasNoPasswordRow() {
        Object[] result = new Object[1];
        // Signs in straight through Amplify's web sign-in with Google. The slot holds either the
        // result or the error, and the wait ends on either.
        Amplify.Auth.signInWithSocialWebUI(AuthProvider.google(), null, r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        // Opened directly, with no Account tab in between, for the social account just signed in.
        SettingsAccountActivity settings = start(SettingsAccountActivity.class, new Intent(context(), SettingsAccountActivity.class));
        assertEquals(Arrays.asList("Autoriser les notifications", "Envoyer mes vidéos uniquement en wifi",
                "Politique de confidentialité", "Conditions Générales d'Utilisation", "Contact", "Evaluez-nous", "Déconnexion",
                "Supprimer mon compte"), labels(settings.findViewById(R.id.recyclerSettings)));
    }

    /** The signed-in user's settings, opened from the Account tab. */
    private static SettingsAccountActivity settings() {
        MainActivity main = (MainActivity) main("Football");
        tap(main.getWindow().getDecorView(), "Compte");
        main.findViewById(R.id.settings_account).performClick();
        return (SettingsAccountActivity) next(main);
    }

    private static List<String> labels(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each position from the adapter, which must be a SettingsAdapter whose getItem
            // returns the row's label.
            rows.add(((SettingsAdapter) list.getAdapter()).getItem(i));
        }
        return rows;
    }

    /** The mails the server's /contact route received, as text. */
    private static List<String> contacts() throws Exception {
        // Reads the server's private store field, then that object's contacts list, each turned
        // into text with toString.
        Field store = TestInitializer.server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(TestInitializer.server);
        Field contacts = s.getClass().getDeclaredField("contacts");
        contacts.setAccessible(true);
        List<String> mails = new ArrayList<>();
        for (Object mail : (List<?>) contacts.get(s)) {
            mails.add(mail.toString());
        }
        return mails;
    }
}
