/*
 * Runs the app's start screen, which offers Google or Facebook sign-in through the Amplify Cognito
 * hosted web UI, email registration, and a link to the existing-account login screen. A social
 * button click starts the web sign-in in a Custom Tabs browser. The browser's answer comes back
 * through onActivityResult, which shows the connecting overlay and passes the intent to Amplify.
 * Amplify then calls the success or failure consumers set up in onCreate. On success the session
 * and user details are fetched, and the user is sent either to social pseudo registration or to
 * MainActivity. One retry counter, shared by both providers, allows a single automatic re-attempt
 * after an "invalid_request" failure.
 */
package fr.draroria.Activities.Login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.cognito.options.AWSCognitoAuthWebUISignInOptions;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.androidnetworking.error.ANError;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Register.RegisterPseudoActivity;
import fr.draroria.Activities.Register.RegisterSocialPseudoActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

public class HomeActivity extends AppCompatActivity {

    private AppCompatButton connectButtonFacebook;
    private AppCompatButton connectButtonGoogle;
    private TextView pseudoConnect;
    private AppCompatButton registerButtonEmail;
    private RelativeLayout registerLayout;
    private RelativeLayout layoutGoogleConnect;
    private RelativeLayout layoutFacebookConnect;
    /**
     * Shared by the Google and Facebook handlers. It is incremented on every click, including the
     * automatic re-click, and reset to 0 when an attempt ends in a way that must not be retried
     * again. So a value of 1 means this is the first attempt since the last reset.
     */
    private int socialConnectRetryCount;
    /**
     * Overlay shown in place of the buttons while the web sign-in response is processed;
     * showConnectingLayout and hideConnectingLayout are the only places that toggle it.
     */
    private RelativeLayout connectingLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature above must be requested before setContentView below, since Android
        // rejects window features requested after the content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.home_activity);

        connectButtonFacebook = findViewById(R.id.buttonConnectFb);
        connectButtonGoogle = findViewById(R.id.buttonConnectgoogle);
        registerButtonEmail = findViewById(R.id.buttonRegister);
        registerLayout = findViewById(R.id.registerLayout);
        layoutFacebookConnect = findViewById(R.id.layout_facebook_connect);
        layoutGoogleConnect = findViewById(R.id.layout_google_connect);
        pseudoConnect = findViewById(R.id.pseudo_connect);
        connectingLayout = findViewById(R.id.layout_connecting);

        SpannableString spanString = new SpannableString("Tu as un compte ? Connecte-toi");
        // The underline covers the whole text, from index 0 to its length, with no span flags.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        pseudoConnect.setText(spanString);

        // Opens the login screen without finishing this one, so pressing back returns here.
        pseudoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(HomeActivity.this, ConnectActivity.class);
                startActivity(registerIntent);
            }
        });

        // Starts each new instance of the screen with no attempts counted.
        socialConnectRetryCount = 0;

        connectButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Incremented before sign-in starts, so the failure consumer sees 1 on a first
                // attempt and 2 on the automatic retry.
                socialConnectRetryCount += 1;
                try {
                    // The first Custom Tabs browser package found is the one used. If the list is
                    // empty, get(0) throws IndexOutOfBoundsException, which the catch at the end
                    // of this listener turns into a toast, and no sign-in starts.
                    final String packageName = AppUtils.getCustomTabsPackages(HomeActivity.this).get(0).activityInfo.packageName;

                    // Starts the Google hosted-UI flow in that browser. The first consumer runs on
                    // success, the second on failure, and both are reached only after the response
                    // is passed in from onActivityResult.
                    Amplify.Auth.signInWithSocialWebUI(
                            AuthProvider.google(),
                            HomeActivity.this,
                            AWSCognitoAuthWebUISignInOptions.builder().browserPackage(packageName).build(),
                            new Consumer<AuthSignInResult>() {
                                @Override
                                public void accept(@NonNull AuthSignInResult value) {
                                    Log.e("AuthQuickstartFb", value.toString());

                                    // A successful sign-in result alone is not trusted; the
                                    // session is fetched and isSignedIn checked before any user
                                    // data is loaded.
                                    Amplify.Auth.fetchAuthSession(
                                            new Consumer<AuthSession>() {
                                                @Override
                                                public void accept(@NonNull AuthSession value) {
                                                    Log.e("AmplifyQuickstartHome", String.valueOf(value.isSignedIn()));

                                                    if(value.isSignedIn() == true) {
                                                        // Stores the current Cognito username in preferences
                                                        // before the user details request is made.
                                                        AppSharedPreference.setUserName(HomeActivity.this, Amplify.Auth.getCurrentUser().getUsername());
                                                        final Context context = HomeActivity.this;

                                                        User.getCurrentUserDetails(HomeActivity.this, new User.getCurrentUserDetailsListener() {
                                                            @Override
                                                            public void onResponse(User response) {
                                                                // matches() tests the whole id: "tmp_" followed by
                                                                // exactly ten digits. For example "tmp_0123456789"
                                                                // goes to social pseudo registration, while
                                                                // "tmp_123" or any other id opens MainActivity.
                                                                if (response.getUserId().matches("tmp_\\d{10}")) {
                                                                    socialConnectRetryCount = 0;
                                                                    AppSharedPreference.setUserName(context, Amplify.Auth.getCurrentUser().getUsername());
                                                                    Intent registerIntent = new Intent(HomeActivity.this, RegisterSocialPseudoActivity.class);
                                                                    startActivity(registerIntent);
                                                                    // This screen is not finished on this path, so the
                                                                    // buttons are restored for when the user comes back
                                                                    // from registration.
                                                                    hideConnectingLayout();
                                                                } else {
                                                                    Intent installIntent = new Intent(HomeActivity.this, MainActivity.class);
                                                                    // Together with finish() below, this removes the
                                                                    // start screen from the back stack so back does not
                                                                    // return to it after sign-in.
                                                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(installIntent);
                                                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                    finish();
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(ANError anError) {
                                                                // The details request failed after a valid session.
                                                                // The overlay is hidden and the message shown on the
                                                                // main thread, since this callback may arrive on
                                                                // another thread.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        hideConnectingLayout();

                                                                        Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        // The session reports signed out even though sign-in
                                                        // succeeded, so the same generic error is shown.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                hideConnectingLayout();

                                                                Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            },
                                            new Consumer<AuthException>() {
                                                @Override
                                                public void accept(@NonNull AuthException error) {
                                                    Log.e("AmplifyQuickstart", error.toString());


                                                    // A session fetch failure is handled like the
                                                    // others: buttons restored and a generic message on
                                                    // the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideConnectingLayout();

                                                            Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                }
                            },
                            new Consumer<AuthException>() {
                                @Override
                                public void accept(@NonNull AuthException error) {
                                    Log.e("AuthQuickstartGoogleErr", error.toString());

                                    // An alert is shown by default; only the single automatic
                                    // retry below suppresses it.
                                    boolean displayErrorAlert = true;

                                    if (error.getCause() != null && error.getCause().getMessage() != null) {
                                        // Trace: first click sets the count to 1. An
                                        // "invalid_request" cause then re-clicks the button with
                                        // no alert. In any other case, including a second
                                        // "invalid_request" with the count at 2, displayErrorAlert
                                        // is true.
                                        if (error.getCause().getMessage().equals("invalid_request") && socialConnectRetryCount == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // performClick runs the same listener again, which
                                                    // raises the count to 2 and starts a fresh sign-in.
                                                    // It is posted to the UI thread because view clicks
                                                    // must run there.
                                                    connectButtonGoogle.performClick();
                                                }
                                            });

                                            displayErrorAlert = false;
                                        } else {
                                            displayErrorAlert = true;
                                        }

                                        // A second consecutive "invalid_request" (count 2 or more)
                                        // ends the retries: the counter goes back to 0 and the
                                        // alert is shown.
                                        if (error.getCause().getMessage().equals("invalid_request") && socialConnectRetryCount > 1) {
                                            socialConnectRetryCount = 0;
                                        }

                                        // Any other failure message also resets the counter, so
                                        // the next manual click is again treated as a first
                                        // attempt that may be retried.
                                        if (error.getCause().getMessage().equals("invalid_request") == false) {
                                            socialConnectRetryCount = 0;
                                        }
                                    } else {
                                        // With no cause or no message, there is nothing to
                                        // compare, so no retry is made, the counter is reset, and
                                        // the default alert stays enabled.
                                        socialConnectRetryCount = 0;
                                    }

                                    if (displayErrorAlert == true) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideConnectingLayout();

                                                Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } catch (IndexOutOfBoundsException aBoundEx) {
                    // Reached only when no Custom Tabs browser was found; the toast is posted to
                    // the main looper.
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this, "Impossible d'accéder au navigateur de l'appareil pour vous connecter à Google", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        connectButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Mirrors the Google listener with the Facebook provider and its own messages. It
                // increments the same shared counter, so clicks on either provider add to one
                // count.
                socialConnectRetryCount += 1;
                try {
                    final String packageName = AppUtils.getCustomTabsPackages(HomeActivity.this).get(0).activityInfo.packageName;

                    Amplify.Auth.signInWithSocialWebUI(
                            AuthProvider.facebook(),
                            HomeActivity.this,
                            AWSCognitoAuthWebUISignInOptions.builder().browserPackage(packageName).build(),
                            new Consumer<AuthSignInResult>() {
                                @Override
                                public void accept(@NonNull AuthSignInResult value) {
                                    Log.e("AuthQuickstartFb", value.toString());

                                    Amplify.Auth.fetchAuthSession(
                                            new Consumer<AuthSession>() {
                                                @Override
                                                public void accept(@NonNull AuthSession value) {
                                                    Log.e("AmplifyQuickstartBase", String.valueOf(value.isSignedIn()));

                                                    if(value.isSignedIn() == true) {
                                                        // Same session check and username storage as the
                                                        // Google path.
                                                        AppSharedPreference.setUserName(HomeActivity.this, Amplify.Auth.getCurrentUser().getUsername());
                                                        final Context context = HomeActivity.this;

                                                        User.getCurrentUserDetails(HomeActivity.this, new User.getCurrentUserDetailsListener() {
                                                            @Override
                                                            public void onResponse(User response) {
                                                                // Same whole-string test of "tmp_" plus ten digits,
                                                                // deciding between social pseudo registration and
                                                                // MainActivity.
                                                                if (response.getUserId().matches("tmp_\\d{10}")) {
                                                                    socialConnectRetryCount = 0;
                                                                    AppSharedPreference.setUserName(context, Amplify.Auth.getCurrentUser().getUsername());
                                                                    Intent registerIntent = new Intent(HomeActivity.this, RegisterSocialPseudoActivity.class);
                                                                    startActivity(registerIntent);
                                                                    hideConnectingLayout();
                                                                } else {
                                                                    Intent installIntent = new Intent(HomeActivity.this, MainActivity.class);
                                                                    // Clears this screen from the back stack along with
                                                                    // finish() below.
                                                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(installIntent);
                                                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                    finish();
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(ANError anError) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        hideConnectingLayout();

                                                                        Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        // Signed-out session after a reported success gets
                                                        // the generic error and restored buttons.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                hideConnectingLayout();

                                                                Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            },
                                            new Consumer<AuthException>() {
                                                @Override
                                                public void accept(@NonNull AuthException error) {
                                                    Log.e("AmplifyQuickstart", error.toString());

                                                    // A session fetch failure restores the buttons and
                                                    // shows the generic message on the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideConnectingLayout();

                                                            Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                }
                            },
                            new Consumer<AuthException>() {
                                @Override
                                public void accept(@NonNull AuthException error) {
                                    Log.e("AuthQuickstartFberr", error.toString());

                                    boolean displayErrorAlert = true;

                                    if (error.getCause() != null && error.getCause().getMessage() != null) {
                                        // Same retry rule as Google. A first "invalid_request"
                                        // (count 1) re-clicks the Facebook button silently. The
                                        // re-click brings the count to 2, so a second failure
                                        // shows the alert.
                                        if (error.getCause().getMessage().equals("invalid_request") && socialConnectRetryCount == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    connectButtonFacebook.performClick();
                                                }
                                            });

                                            displayErrorAlert = false;
                                        } else {
                                            displayErrorAlert = true;
                                        }

                                        // Second consecutive "invalid_request" resets the counter
                                        // and lets the alert show.
                                        if (error.getCause().getMessage().equals("invalid_request") && socialConnectRetryCount > 1) {
                                            socialConnectRetryCount = 0;
                                        }

                                        if (error.getCause().getMessage().equals("invalid_request") == false) {
                                            socialConnectRetryCount = 0;
                                        }
                                    } else {
                                        // A missing cause or message resets the counter and keeps
                                        // the alert enabled.
                                        socialConnectRetryCount = 0;
                                    }

                                    if (displayErrorAlert == true) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideConnectingLayout();

                                                Toast.makeText(HomeActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } catch (IndexOutOfBoundsException aBoundEx) {
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this, "Impossible d'accéder au navigateur de l'appareil pour vous connecter à Facebook", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // Email registration opens its own flow and keeps this screen in the back stack.
        registerButtonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(HomeActivity.this, RegisterPseudoActivity.class);
                startActivity(registerIntent);
            }
        });

        // Margins are only moved when a navigation bar takes space at the bottom; otherwise the
        // layout file's values stand.
        if (AppUtils.hasNavBar(getResources())) {
            adjustBottomScreen();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code is treated as the web sign-in response; any other result goes no
        // further than super.
        if (requestCode == 49281) {
            // The overlay is shown before Amplify processes the response. It is hidden again by
            // the error paths and the pseudo-registration path; the MainActivity path finishes the
            // screen instead.
            showConnectingLayout();
            // Hands the returned intent to Amplify, which completes the sign-in begun in onCreate
            // and calls one of the consumers registered there.
            Amplify.Auth.handleWebUISignInResponse(data);
        }
    }

    /**
     * GONE removes the buttons and link from the layout entirely while connecting.
     */
    private void showConnectingLayout() {
        connectingLayout.setVisibility(View.VISIBLE);
        layoutGoogleConnect.setVisibility(View.GONE);
        layoutFacebookConnect.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        pseudoConnect.setVisibility(View.GONE);
    }

    private void hideConnectingLayout() {
        // The overlay becomes INVISIBLE rather than GONE, so it keeps its space in the layout
        // while the buttons come back.
        connectingLayout.setVisibility(View.INVISIBLE);
        layoutGoogleConnect.setVisibility(View.VISIBLE);
        layoutFacebookConnect.setVisibility(View.VISIBLE);
        registerLayout.setVisibility(View.VISIBLE);
        pseudoConnect.setVisibility(View.VISIBLE);
    }

    private void adjustBottomScreen() {
        // The cast requires the parent to supply margin layout params; other params would throw
        // ClassCastException.
        ViewGroup.MarginLayoutParams registerLayoutLayoutParams = (ViewGroup.MarginLayoutParams) registerLayout.getLayoutParams();
        // The bottom margin is the nav bar height plus dptopx(80, this). If these return 126 and
        // 240, the margin is 366, with dptopx(30, this) on both sides.
        registerLayoutLayoutParams.setMargins(AppUtils.dptopx(30, this), 0, AppUtils.dptopx(30, this), AppUtils.virtualNavBarHeight(getResources()) + AppUtils.dptopx(80, this));
        registerLayout.setLayoutParams(registerLayoutLayoutParams);
        // The changed params only take effect after setLayoutParams and a new layout pass.
        registerLayout.requestLayout();

        ViewGroup.MarginLayoutParams pseudoConnectLayoutParams = (ViewGroup.MarginLayoutParams) pseudoConnect.getLayoutParams();
        // Only the bottom margin is set here, to the nav bar height plus dptopx(30, this); left,
        // top and right become 0.
        pseudoConnectLayoutParams.setMargins(0,0,0, AppUtils.virtualNavBarHeight(getResources()) + AppUtils.dptopx(30, this));
        pseudoConnect.setLayoutParams(pseudoConnectLayoutParams);
        pseudoConnect.requestLayout();
    }

    @Override
    public void onResume() {
        // No state is refreshed on resume.
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a touch is checked, so a drag or lift does not repeat the work.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Acts only when a text field has focus; other focused views are left alone.
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch outside the focused field's visible rectangle drops its focus and hides
                // the soft keyboard.
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }
}
