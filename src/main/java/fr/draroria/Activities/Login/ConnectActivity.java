/*
 * Runs the sign-in screen: a username field and a password field gate the next button, and the
 * button's activated state serves as the "both fields filled" flag that the two text watchers keep
 * up to date. A click on next calls Amplify.Auth.signIn, then fetches the current user's details
 * through User, and only then opens MainActivity in a fresh task. The "forgot password" link looks
 * the user up first and refuses accounts whose id contains facebook_, google_ or apple_. Otherwise
 * it calls Amplify.Auth.resetPassword and opens ForgotPasswordActivity with request code 3, and
 * onActivityResult confirms the reset with the password and code that activity returns. The pseudo
 * field is written at click time and shared by the sign-in and reset callbacks, and passwordhidden
 * keeps the eye icon and the masking in step.
 */
package fr.draroria.Activities.Login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.androidnetworking.error.ANError;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

/**
 * Every view field is assigned in onCreate before it returns, and the listeners reach each other's
 * views through these fields. So a watcher on one field can safely read the other field even
 * though that field is looked up further down.
 */
public class ConnectActivity extends AppCompatActivity {

    private TextView passForgot;
    private EditText pseudoText;
    private EditText passText;
    private TextInputLayout pseudoLayout;
    private TextInputLayout passLayout;

    /**
     * Copied from the username field on each click and read again inside asynchronous callbacks,
     * for example when storing the user name after sign-in. A later click therefore changes the
     * value those pending callbacks see.
     */
    private String pseudo;
    /**
     * Only used to pass the typed password to Amplify.Auth.signIn.
     */
    private String password;

    private TextView textConnect;
    private AppCompatButton next;

    private RelativeLayout connectLayout;

    private ImageView previous;

    /**
     * True while the password characters are masked. It decides which eye icon is drawn and which
     * way the next tap on that icon toggles.
     */
    private Boolean passwordhidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features requested after content is set. The fullscreen flag hides the status
        // bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow( ).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.connect_activity);

        previous = (ImageView)findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the back arrow in the layout the same behaviour as the system back action.
                onBackPressed();
            }
        });

        textConnect = (TextView)findViewById(R.id.textConnect);

        connectLayout = (RelativeLayout)findViewById(R.id.connectLayout);

        next = (AppCompatButton)findViewById(R.id.buttonNextConnect);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text watchers set activated only when both fields hold text, so a click with
                // an empty field is ignored without any message. Clickable is a separate flag,
                // used only to block repeat clicks while a request is in flight.
                if(next.isActivated()){
                    if(AppUtils.isNetworkAvailable(ConnectActivity.this)){
                        // Blocks a second sign-in while one is pending. The failure paths and
                        // the no-network branch make the button clickable again.
                        next.setClickable(false);
                        // Swaps the button label for a progress text. Every failure path below
                        // sets the label back to "Se connecter".
                        textConnect.setText("Connexion...");
                        pseudo = pseudoText.getText().toString();
                        password = passText.getText().toString();

                        // Amplify reports the result through one of two callbacks, success or
                        // AuthException. Each UI change made inside them is posted to the main
                        // thread with a Handler or runOnUiThread rather than done directly.
                        Amplify.Auth.signIn(
                                pseudo,
                                password,
                                new Consumer<AuthSignInResult>() {
                                    @Override
                                    public void accept(AuthSignInResult authSignInResult) {
                                        Log.e("AuthQuickstartConnect", authSignInResult.isSignInComplete() ? "Sign in succeeded" : "Sign in not complete");

                                        // Only a completed sign-in moves forward. A result that
                                        // still needs a further step is handled like any other
                                        // error: the toast is shown and the button is restored.
                                        if (authSignInResult.isSignInComplete()) {
                                            // The user name is stored as soon as Amplify confirms
                                            // the sign-in, before the details request, so it is
                                            // kept even if that request fails.
                                            AppSharedPreference.setUserName(ConnectActivity.this, pseudo);

                                            // Navigation waits for the current user's details. If
                                            // that request fails, the user stays on this screen
                                            // with the button usable again.
                                            User.getCurrentUserDetails(ConnectActivity.this, new User.getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
                                                    // NEW_TASK together with CLEAR_TASK starts
                                                    // MainActivity on an empty back stack, so back from
                                                    // MainActivity cannot return to this login screen.
                                                    // finish() then ends this activity as well.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                    // The fade transition is set right after
                                                    // startActivity so that it applies to this switch of
                                                    // screens.
                                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                    finish();
                                                }

                                                @Override
                                                public void onError(ANError error) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                            next.setClickable(true);
                                                            textConnect.setText("Se connecter");
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                    next.setClickable(true);
                                                    textConnect.setText("Se connecter");
                                                }
                                            });
                                        }
                                    }
                                },
                                new Consumer<AuthException>() {
                                    @Override
                                    public void accept(AuthException error) {
                                        Log.e("AuthQuickstart", error.toString());
                                        runOnUiThread( new Runnable() {
                                            @Override
                                            public void run() {
                                                next.setClickable(true);
                                                // Failures are sorted by looking for the substring
                                                // "Incorrect" in the exception text. A wrong
                                                // username or password gets an inline error under
                                                // the password field, and any other message gets the
                                                // generic toast.
                                                if(error.toString().contains("Incorrect")){
                                                    textConnect.setText("Se connecter");
                                                    // The red styles are applied while the error is
                                                    // disabled, then the error is enabled again before
                                                    // its text is set, so the new appearance is in place
                                                    // when the message appears.
                                                    passLayout.setErrorEnabled(false);
                                                    passLayout.setErrorTextAppearance(R.style.inputRedTheme);
                                                    passLayout.setHintTextAppearance(R.style.inputRedTheme);
                                                    passLayout.setErrorEnabled(true);
                                                    // Deactivating next means the user must edit one of
                                                    // the fields before retrying, because only the
                                                    // watchers set activated back to true.
                                                    next.setActivated(false);
                                                    passLayout.setError("Pseudo ou mot de passe incorrect");
                                                }else{
                                                    // In the else branch the toast is posted to the main
                                                    // looper while the label reset runs right away, so
                                                    // the label changes before the toast appears.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    textConnect.setText("Se connecter");
                                                }
                                            }
                                        });
                                    }
                                }
                        );
                    }else{
                        // With no network, a toast is shown and nothing is sent to Amplify.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ConnectActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Clickable was never cleared in this branch, so this only keeps the
                        // button usable.
                        next.setClickable(true);
                    }
                }
            }
        });
        // The button starts inactive, and a click does nothing until both watchers have seen text
        // in both fields.
        next.setActivated(false);

        passForgot = (TextView)findViewById(R.id.passForgot);
        passForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.isNetworkAvailable(ConnectActivity.this)) {
                    // The field is read fresh on each tap, and the same value then feeds the
                    // lookup and the reset call.
                    pseudo = pseudoText.getText().toString();
                    // An empty username shows an error on the username layout and makes no network
                    // request.
                    if(pseudo.length() < 1){
                        pseudoLayout.setErrorEnabled(true);
                        pseudoLayout.setError("Le pseudo ne peut pas être vide");
                    }else{
                        // Blocks a second reset request. Each response branch below sets clickable
                        // back to true and restores the link text "Mot de passe oublié ?".
                        passForgot.setClickable(false);
                        passForgot.setText("envoi...");

                        //On vérifie si l'user peut réinitialiser son mot de passe
                        User.getUserDetails(pseudo, new User.getUserDetailsListener() {
                            @Override
                            public void onResponse(User user) {
                                // The id is lowercased before the check, so the match ignores
                                // case. Ids holding a social-login prefix are refused, and every
                                // other account goes on to Amplify's password reset under the same
                                // username.
                                if(!(user.getUserId().toLowerCase().contains("facebook_") || user.getUserId().toLowerCase().contains("google_") || user.getUserId().toLowerCase().contains("apple_"))) {
                                    Amplify.Auth.resetPassword(
                                            pseudo,
                                            new Consumer<AuthResetPasswordResult>() {
                                                @Override
                                                public void accept(AuthResetPasswordResult result) {
                                                    Log.e("AuthQuickstart", result.toString());
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The step is compared by its enum name. Only the
                                                            // step that asks for confirmation with a code opens
                                                            // ForgotPasswordActivity, and any other next step
                                                            // falls back to the generic error toast.
                                                            if (result.getNextStep().getResetPasswordStep().name().equals("CONFIRM_RESET_PASSWORD_WITH_CODE")) {
                                                                passForgot.setClickable(true);
                                                                passForgot.setText("Mot de passe oublié ?");
                                                                Intent intent = new Intent(ConnectActivity.this, ForgotPasswordActivity.class);
                                                                // Hands the destination Amplify reports for the code
                                                                // to the next screen under the extra key
                                                                // "destination".
                                                                intent.putExtra("destination", result.getNextStep().getCodeDeliveryDetails().getDestination());
                                                                // Request code 3 is the value onActivityResult
                                                                // checks before it confirms the reset.
                                                                startActivityForResult(intent, 3);
                                                            } else {
                                                                passForgot.setClickable(true);
                                                                passForgot.setText("Mot de passe oublié ?");
                                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            },
                                            new Consumer<AuthException>() {
                                                @Override
                                                public void accept(AuthException error) {
                                                    Log.e("AuthQuickstart", error.toString());
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            passForgot.setClickable(true);
                                                            passForgot.setText("Mot de passe oublié ?");
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                }else{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            passForgot.setClickable(true);
                                            passForgot.setText("Mot de passe oublié ?");
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Builds the provider name from the part of the user
                                                    // id before the first underscore, with its first
                                                    // letter capitalised. For example "google_123" gives
                                                    // index 6, then "google", then "Google". With no
                                                    // underscore at all, prefix stays empty.
                                                    int index = user.getUserId().indexOf("_");
                                                    String prefix = "";
                                                    if (index != -1) {
                                                        String correctUserUsername = user.getUserId().substring(0, index);
                                                        prefix = correctUserUsername.substring(0, 1).toUpperCase() + correctUserUsername.substring(1);
                                                    }
                                                    // Tells the user that an account created through
                                                    // that provider cannot have its password reset.
                                                    Toast.makeText(ConnectActivity.this, "Impossible de réinitialiser le mot de passe d'un compte créé via " + prefix, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                // A 404 from the lookup means no user has this name. It shows an
                                // error on the username field instead of a toast and re-enables
                                // the link.
                                if(error.getErrorCode() == 404){
                                    pseudoLayout.setErrorEnabled(true);
                                    pseudoLayout.setError("Pseudo incorrect");
                                    passForgot.setText("Mot de passe oublié ?");
                                    passForgot.setClickable(true);
                                }else {
                                    passForgot.setClickable(true);
                                    passForgot.setText("Mot de passe oublié ?");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ConnectActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }else{
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });

        pseudoText = (EditText)findViewById(R.id.pseudoTextConnect);
        pseudoLayout = findViewById(R.id.pseudoConnectLayout);
        pseudoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // When both fields hold text, errors on both layouts are cleared and next is
                // activated. Otherwise only the username error is cleared and next is deactivated,
                // so a password error stays visible while the username is being edited.
                if((pseudoText.getText().length() > 0) && (passText.getText().length() > 0)) {
                    passLayout.setErrorEnabled(false);
                    passLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(true);
                }else {
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passText= (EditText)findViewById(R.id.passwordTextConnect);
        passLayout= findViewById(R.id.passwordConnectLayout);

        passwordhidden = true;
        passText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // An empty password deactivates next. The username layout's error is cleared too,
                // which mirrors the username watcher.
                if(passText.getText().length() == 0){
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(false);
                }
                // This activates next only when the username also holds text. If the password has
                // text but the username does not, activation is left unchanged, and it is already
                // false because the username watcher or the initial state set it that way.
                if((passText.getText().length() > 0) && (pseudoText.getText().length() > 0)) {
                    passLayout.setErrorEnabled(false);
                    passLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(true);
                }

                // While the field has text, an eye icon is drawn at the right end. The open eye
                // shows when the text is masked and tapping would reveal it, and the crossed eye
                // shows when the text is visible.
                if((passText.getText().length() > 0) && passwordhidden){
                    passText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(ConnectActivity.this,R.drawable.ic_visibility_black_24dp),
                            null
                    );
                }
                if((passText.getText().length() > 0) && !passwordhidden){
                    passText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(ConnectActivity.this,R.drawable.ic_visibility_off_black_24dp),
                            null
                    );
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The icon sits in slot 2 of getCompoundDrawables, the right-hand one. A release counts as
        // a tap on the icon when its x lies within the icon's width of getRight(). For example,
        // with getRight() at 1000 and an icon 72 wide, any x of 928 or more toggles.
        passText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (passText.getCompoundDrawables()[2] != null) {
                        if (event.getX() >= (passText.getRight() - passText.getCompoundDrawables()[2].getBounds().width())) {
                            if(passwordhidden){
                                // Removing the transformation method shows the password as plain
                                // text. Setting a new PasswordTransformationMethod in the else
                                // branch masks it again.
                                passText.setTransformationMethod(null);

                                passText.setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        ContextCompat.getDrawable(ConnectActivity.this,R.drawable.ic_visibility_off_black_24dp),
                                        null
                                );
                                passwordhidden = false;
                            }else{
                                passText.setTransformationMethod(new PasswordTransformationMethod());
                                passText.setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        ContextCompat.getDrawable(ConnectActivity.this,R.drawable.ic_visibility_black_24dp),
                                        null
                                );
                                passwordhidden = true;
                            }
                        }
                    }
                }
                // Returning false lets the EditText handle the touch as usual, so cursor placement
                // and focus still work when the icon is tapped.
                return false;
            }
        });

        passText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // The keyboard's Done action hides the keyboard and then runs the same click
                // handler as next, including the activated check. Other editor actions return
                // false and are left to the default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    View view = getCurrentFocus();

                    // getCurrentFocus can return null. A new, unattached View then supplies the
                    // window token, so hideSoftInputFromWindow is never called on null.
                    if (view == null) {
                        view = new View(ConnectActivity.this);
                    }
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    next.performClick();
                    handled = true;
                }
                return handled;
            }
        });


        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and the keyboard are requested 100 ms later rather than directly in onCreate, so
        // the request runs after the layout has been posted to the view.
        pseudoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                pseudoText.requestFocus();
                imm.showSoftInput(pseudoText, 0);
            }
        }, 100);

        // The extra bottom margin is applied only on devices where AppUtils reports a navigation
        // bar.
        if(AppUtils.hasNavBar(getResources())){
            adjustBottomScreen();
        }
    }

    /**
     * Sets margins of 35 dp on the left and right, 0 at the top and 75 dp at the bottom, each
     * converted to pixels by AppUtils.dptopx. It then reassigns the params and requests a layout
     * so the new margins take effect.
     */
    private void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) connectLayout.getLayoutParams();
        layoutParams.setMargins(AppUtils.dptopx(35,this),0,AppUtils.dptopx(35,this), AppUtils.dptopx(75,this));
        connectLayout.setLayoutParams(layoutParams);
        connectLayout.requestLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reacts only to the reset flow started with request code 3 that returns RESULT_OK, and
        // only when the new password and the code are both present and non-empty. Any other result
        // is ignored without a message.
        if(requestCode == 3) {
            if(resultCode == RESULT_OK){
                String newPass = data.getStringExtra("newPass");
                String code = data.getStringExtra("code");

                if((newPass != null) && (code != null)) {
                    if(!newPass.isEmpty() && !code.isEmpty()) {
                        // Passes the new password first and the confirmation code second, in the
                        // order this call takes them. The username comes from the earlier
                        // resetPassword request and is not passed again here.
                        Amplify.Auth.confirmResetPassword(
                                newPass,
                                code,
                                new Action() {
                                    @Override
                                    public void call() {
                                        Log.e("AuthQuickstart", "New password confirmed");
                                        // Success and failure each show a toast posted to the main
                                        // looper. The login fields are left untouched, so the user
                                        // signs in afterwards with the new password.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ConnectActivity.this, "Mot de passe modifié !", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                },
                                new Consumer<AuthException>() {
                                    @Override
                                    public void accept(AuthException error) {
                                        Log.e("AuthQuickstart", error.toString());

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ConnectActivity.this, "Échec du changement de mot de passe...", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * On each finger-down, if a text field has focus and the touch falls outside that field's
     * global visible rectangle, measured against the raw screen coordinates, focus is cleared and
     * the keyboard hidden. A tap inside the field leaves everything as it is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();

            if(v instanceof AutoCompleteTextView || v instanceof  EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the view that was tapped still receives it after the
        // keyboard is dismissed.
        return super.dispatchTouchEvent(event);
    }
}
