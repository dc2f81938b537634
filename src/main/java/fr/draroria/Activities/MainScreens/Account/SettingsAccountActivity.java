/*
 * Shows the account settings screen as a vertical list of French labels and routes each row's
 * action, reported back through a SettingsAdapter callback interface, to a system intent, a stored
 * preference, a sub-screen or an Amplify auth call. onCreate prepares the window, the list and the
 * back button, then loadRecyclerView builds the labels and a fresh adapter; onResume calls it
 * again, so both are rebuilt whenever the screen returns. Log-out and the account-deletion request
 * end in the same sequence: Amplify sign-out, clearing a cached key-value store, stopping
 * VideoService, blanking the stored user name and restarting HomeActivity in a cleared task.
 * buildSignOutOptions supplies the options for both, differing only in the global flag.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.cognito.options.AWSCognitoAuthSignOutOptions;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;

import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.Adapters.SettingsAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;
import fr.draroria.Services.VideoService;

import java.util.ArrayList;

public class SettingsAccountActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private SettingsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Labels handed to the adapter; loadRecyclerView clears and refills it on each call, so
     * entries never pile up across onCreate and onResume.
     */
    private ArrayList<String> SettingsList = new ArrayList<>();
    private View previous;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Clearing the translucent flag and making the status bar transparent is done before
        // super.onCreate and only from API 21, where setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Portrait is forced only below API 26; from API 26 on, the orientation is left as the
        // manifest or system decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mRecyclerView = findViewById(R.id.recyclerSettings);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Fixed size and a cache of 20 item views fit a short list whose row count only changes
        // when the whole adapter is replaced.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //adjust the bottom margin in the case we have navigation bar
        if(AppUtils.hasNavBar(getResources())) {
            adjustBottomScreen();
        }

        loadRecyclerView();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after onCreate's call, so the password row reflects the signed-in user each
        // time the screen comes back to the front.
        loadRecyclerView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order of the added labels is the order of the rows; the adapter gets a new copy of the
     * callbacks each time this runs.
     */
    private void loadRecyclerView(){
        SettingsList.clear();

        SettingsList.add("Autoriser les notifications");

        SettingsList.add("Envoyer mes vidéos uniquement en wifi");

        // The password row is left out when no user is signed in or the lowercased user name is a
        // federated one, a provider prefix, an underscore and 5 to 255 digits. For example
        // "Google_123456" lowercases to "google_123456" and matches, so the row is hidden, while
        // "google_1234" has only four digits, does not match and keeps the row.
        if(Amplify.Auth.getCurrentUser() != null && !Amplify.Auth.getCurrentUser().getUsername().toLowerCase().matches("(facebook|google|apple)_[0-9]{5,255}")){
            SettingsList.add("Modifier mon mot de passe");
        }

        SettingsList.add("Politique de confidentialité");

        SettingsList.add("Conditions Générales d'Utilisation");

        SettingsList.add("Contact");

        SettingsList.add("Evaluez-nous");

        SettingsList.add("Déconnexion");

        SettingsList.add("Supprimer mon compte");

        mAdapter = new SettingsAdapter(SettingsAccountActivity.this, SettingsList, new SettingsAdapter.InterfaceAdapter() {
            @Override
            public void uploadWifiOnlyTrue() {
                // Only stores the preference; whatever reads it decides whether uploads wait for
                // wifi.
                AppSharedPreference.setUploadwifi(SettingsAccountActivity.this, true);
            }

            @Override
            public void uploadWifiOnlyFalse() {
                AppSharedPreference.setUploadwifi(SettingsAccountActivity.this, false);
            }

            @Override
            public void activateNotificationsTrue() {
                // Both notification callbacks open the system's notification settings for this
                // app; the switch itself changes nothing in the app, the user toggles it there.
                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);


                // Below API 26 the settings screen reads the package name and uid from plain
                // extras; from API 26 it reads the standard package extra, which is enough on its
                // own.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){ //Notifications preferences activity start for API < 26
                    intent.putExtra("app_package", getPackageName());

                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                else //Notifications preferences activity start for API >= 26
                {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                }

                startActivity(intent);
            }

            @Override
            public void activateNotificationsFalse() {
                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);


                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){ //Notifications preferences activity start for API < 26
                    intent.putExtra("app_package", getPackageName());

                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                else //Notifications preferences activity start for API >= 26
                {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                }

                startActivity(intent);
            }

            @Override
            public void updateMail() {
                Intent intent = new Intent(SettingsAccountActivity.this, UpdateMailActivity.class);

                startActivity(intent);
            }

            @Override
            public void updatePassword() {
                Intent intent = new Intent(SettingsAccountActivity.this, UpdatePasswordActivity.class);

                startActivity(intent);
            }

            @Override
            public void showPolitique() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/privacypolicy"));
                startActivity(intent);
            }

            @Override
            public void showCGU() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/cgu"));
                startActivity(intent);
            }

            @Override
            public void contactUs() {
                // Sends a mail intent with the type "plain/text" and one recipient; the chooser
                // lets the user pick the mail app and avoids a default being applied silently.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@appmaker.example" });
                startActivity(Intent.createChooser(intent, "Nous contacter par mail..."));
            }

            @Override
            public void rateUs() {
                final String appPackageName = getPackageName();
                // Tries the store app first through a market URI; when no activity can handle it,
                // startActivity throws ActivityNotFoundException and the web page of the store
                // listing opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }

            @Override
            public void logOut() {
                // Runs only after Amplify reports a successful sign-out; on failure only the error
                // is logged and the user stays on this screen.
                Action signOutAction = () -> {
                    Log.e("AuthQuickstart", "Signed out successfully");

                    AWSKeyValueStore awsKeyValueStore = new AWSKeyValueStore(
                            SettingsAccountActivity.this,
                            "CognitoIdentityProviderCache",
                            true
                    );

                    // Empties the key-value store under that cache name so stored
                    // identity-provider entries do not outlive the session.
                    awsKeyValueStore.clear();

                    VideoService.getInstance().stopService();

                    AppSharedPreference.setUserName(SettingsAccountActivity.this, "");

                    Intent intent = new Intent(SettingsAccountActivity.this, HomeActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this screen and every other activity of the
                    // task, so Back cannot return to the signed-in screens; finish closes this one
                    // as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                };

                Consumer<AuthException> signOutError =
                        error -> Log.e("AuthQuickstart", error.toString());


                // Passes false here, so only this device's session is ended, unlike the deletion
                // path, which asks for a global sign-out.
                Amplify.Auth.signOut(
                        buildSignOutOptions(false),
                        signOutAction,
                        signOutError
                );
            }

            @Override
            public void deleteAccount() {
                // Builds a centred dialog with a transparent background; the progress bar starts
                // hidden and is shown only while the request is running.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsAccountActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.popup_delete_account, null);

                AppCompatButton cancel = dialogView.findViewById(R.id.cancel_button);
                AppCompatButton delete = dialogView.findViewById(R.id.delete_button);
                TextView deleteText = dialogView.findViewById(R.id.delete_text);
                ProgressBar deleteProgress = dialogView.findViewById((R.id.delete_progress));

                deleteProgress.setVisibility(View.GONE);

                alertDialogBuilder.setView(dialogView);

                final AlertDialog dialog = alertDialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Window window = dialog.getWindow();

                window.setGravity(Gravity.CENTER);
                window.setAttributes(window.getAttributes());
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Swapping the label for the progress bar shows the request is running;
                        // every failure path swaps them back so the user can try again.
                        deleteText.setVisibility(View.GONE);
                        deleteProgress.setVisibility(View.VISIBLE);

                        // Fetches the user's attributes first, because the mail sent below needs
                        // the account's email address.
                        Amplify.Auth.fetchUserAttributes(
                                attributes -> {
                                    Log.e("AuthDemo", "User attributes = " + attributes.toString());

                                    // Stays empty when no attribute has the key "email"; the mail
                                    // is then sent with an empty address rather than stopping.
                                    String email = "";

                                    for (AuthUserAttribute attribute : attributes) {
                                        if (attribute.getKey().getKeyString().equals("email")) {
                                            email = attribute.getValue();
                                            break;
                                        }
                                    }

                                    String userMail = email;



                                    // The deletion here is a mail request carrying the stored user
                                    // name and the email found above; the account is not removed
                                    // by this code, only signed out once the mail is reported
                                    // sent.
                                    User.sendMailToContact("Demande de suppression de compte (depuis app Android), pseudo : " + AppSharedPreference.getUserName(SettingsAccountActivity.this) + " - email : " + userMail +
                                            " - Merci de bien vouloir supprimer le compte ainsi que les données personnelles, puis d'envoyer un mail à la personne afin de lui indiquer que son compte a bien été supprimé."
                                            + " Cordialement." , "delete@appmaker.example", SettingsAccountActivity.this, new User.sendMailToContactListener() {
                                        @Override
                                        public void onResponse() {
                                            Action signOutAction = () -> {
                                                Log.e("AuthQuickstart", "Signed out successfully");

                                                AWSKeyValueStore awsKeyValueStore = new AWSKeyValueStore(
                                                        SettingsAccountActivity.this,
                                                        "CognitoIdentityProviderCache",
                                                        true
                                                );

                                                awsKeyValueStore.clear();

                                                VideoService.getInstance().stopService();

                                                AppSharedPreference.setUserName(SettingsAccountActivity.this, "");

                                                Intent intent = new Intent(SettingsAccountActivity.this, HomeActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            };

                                            Consumer<AuthException> signOutError =
                                                    error -> {
                                                        Log.e("AuthQuickstart", error.toString());
                                                        // The UI is restored through the main looper because
                                                        // views may only be touched on the main thread, and
                                                        // the Amplify callback is not relied on to run
                                                        // there.
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deleteText.setVisibility(View.VISIBLE);
                                                                deleteProgress.setVisibility(View.GONE);
                                                                Toast.makeText(SettingsAccountActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    };


                                            // true asks Cognito to sign the user out globally,
                                            // ending the sessions on other devices too, before the
                                            // same local clean-up as the log-out path.
                                            Amplify.Auth.signOut(
                                                    buildSignOutOptions(true),
                                                    signOutAction,
                                                    signOutError
                                            );
                                        }

                                        @Override
                                        public void onError() {
                                            // A failed mail request leaves the user signed in and
                                            // restores the delete button so the request can be
                                            // retried.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    deleteText.setVisibility(View.VISIBLE);
                                                    deleteProgress.setVisibility(View.GONE);
                                                    Toast.makeText(SettingsAccountActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                },
                                error -> {
                                    // Failing to read the attributes means no mail is sent and no
                                    // sign-out happens; only the dialog is reset.
                                    Log.e("AuthDemo", "Failed to fetch user attributes.", error);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            deleteText.setVisibility(View.VISIBLE);
                                            deleteProgress.setVisibility(View.GONE);
                                            Toast.makeText(SettingsAccountActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                        );
                    }
                });
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds the sign-out options, naming the first custom tabs browser when one is installed.
     */
    private AWSCognitoAuthSignOutOptions buildSignOutOptions(boolean global) {
        if (AppUtils.getCustomTabsPackages(SettingsAccountActivity.this).isEmpty()) {
            return AWSCognitoAuthSignOutOptions.builder()
                    .globalSignOut(global)
                    .build();
        }
        return AWSCognitoAuthSignOutOptions.builder()
                .browserPackage(AppUtils.getCustomTabsPackages(SettingsAccountActivity.this).get(0).activityInfo.packageName)
                .globalSignOut(global)
                .build();
    }

    /**
     * Sets a top margin of 80 dp converted to pixels and a bottom margin equal to the navigation
     * bar height, so the last rows are not hidden under the bar; the left and right margins are
     * set to zero.
     */
    public void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
        params.setMargins(0, AppUtils.dptopx(80, SettingsAccountActivity.this), 0, AppUtils.virtualNavBarHeight(getResources()));
        mRecyclerView.setLayoutParams(params);
        // requestLayout makes the new margins take effect on the next layout pass.
        mRecyclerView.requestLayout();
    }
}
