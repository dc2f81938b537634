/*
 * Collects a username (pseudo) to finish a social sign-up, checks that it is available, and takes
 * the user to MainActivity once the account is completed. Each edit to the text field resets the
 * state, validates the text locally, then waits 300 ms before asking the server whether the name
 * is free. The Next button is activated only when the last answer says the current text is
 * available and the terms check box is ticked. Pressing it sends the name, reloads the user
 * details and clears the task before opening the main screen. Going back signs the user out of
 * Amplify.
 */
package fr.draroria.Activities.Register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.amplifyframework.auth.cognito.options.AWSCognitoAuthSignOutOptions;
import com.amplifyframework.core.Amplify;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSocialPseudoActivity extends AppCompatActivity {

    /**
     * Back arrow; tapping it takes the same sign-out path as the system back button.
     */
    private ImageView previous;
    /**
     * Container of the Next button; its margins are lifted above a virtual navigation bar in
     * adjustBottomScreen.
     */
    private RelativeLayout nextLayout;
    /**
     * Label shown in the Next button; it switches to a sending text during the request and back to
     * its finish text on error.
     */
    private TextView textButton;
    private AppCompatButton next;
    private EditText pseudoText;
    private TextInputLayout pseudoLayout;
    /**
     * True only after the server reports the exact current text as free; every text change resets
     * it to false.
     */
    private boolean isPseudoAvailable;
    /**
     * Runs the delayed availability check; clearing its callbacks cancels a pending check that has
     * not started yet.
     */
    private Handler checkPseudoHandler = new Handler();
    private CheckBox newsLetterCheckBox, cguCheckBox;
    private TextView newsLetterText, cguText;
    /**
     * Starts false and is updated only by onCheckboxClicked; it is read when the sign-up
     * completes.
     */
    private boolean isNewsLetterChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register_activity_social_pseudo);

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        nextLayout = findViewById(R.id.registerLayout);
        textButton = findViewById(R.id.textConnect);

        next = findViewById(R.id.buttonNextPseudo);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An inactive button or a missing network makes the click do nothing, with no
                // message to the user.
                if (next.isActivated() && AppUtils.isNetworkAvailable(RegisterSocialPseudoActivity.this) ) {

                    // Blocks double taps that would send the completion request twice; both error
                    // callbacks re-enable it.
                    next.setClickable(false);  // Disable the button until the request completes


                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getCurrentFocus can be null, so a throwaway View is used to supply a window
                    // token for hiding the keyboard.
                    View cuurentView = RegisterSocialPseudoActivity.this.getCurrentFocus();
                    if (cuurentView == null) {
                        cuurentView = new View(RegisterSocialPseudoActivity.this);
                    }
                    imm.hideSoftInputFromWindow(cuurentView.getWindowToken(), 0);

                    textButton.setText("envoi...");


                    // Request body: providerId is the username of the current Amplify user, and
                    // preferredUsername is the typed pseudo as it stands at click time.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("providerId", Amplify.Auth.getCurrentUser().getUsername());
                        jsonObject.put("preferredUsername", pseudoText.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    User.completeSocialSignUp(jsonObject, new User.socialSignUpListener() {
                        @Override
                        public void onResponse() {
                            // Reloads the user details after the sign-up is completed, so the
                            // stored user id read below is available before leaving this screen.
                            User.getCurrentUserDetails(RegisterSocialPseudoActivity.this, new User.getCurrentUserDetailsListener() {
                                @Override
                                public void onResponse(User user) {
                                    // The consent call is made only when the newsletter box is
                                    // unticked, and it sends false.
                                    if(!isNewsLetterChecked){
                                        User.setNewsLetterConsentement(AppSharedPreference.getUserId(RegisterSocialPseudoActivity.this), isNewsLetterChecked);
                                    }
                                    Intent intent = new Intent(RegisterSocialPseudoActivity.this, MainActivity.class);
                                    // NEW_TASK with CLEAR_TASK makes MainActivity the only
                                    // activity in a fresh task, so back cannot return to
                                    // registration.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    finish();
                                }

                                @Override
                                public void onError(ANError anError) {
                                    textButton.setText("Terminer");
                                    next.setClickable(true);
                                    // The toast is posted through a handler on the main looper, so
                                    // it is shown on the UI thread whichever thread delivered the
                                    // error.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(RegisterSocialPseudoActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            textButton.setText("Terminer");
                            next.setClickable(true);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RegisterSocialPseudoActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    });

                }
            }
        });

        // Starts disabled until a pseudo is confirmed available and the terms are accepted.
        next.setActivated(false);
        isPseudoAvailable = false;

        pseudoText = findViewById(R.id.pseudoTextRegistrer);
        pseudoLayout = findViewById(R.id.pseudoRegistrerLayout);

        pseudoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // Each keystroke cancels both a pending delayed check and any in-flight request
                // tagged checkPseudo, so only the latest text can reach the server.
                checkPseudoHandler.removeCallbacksAndMessages(null);
                AndroidNetworking.forceCancel("checkPseudo");
                next.setActivated(false);
                isPseudoAvailable = false;

                // Fewer than 2 characters shows the neutral grey style and no error. No check is
                // scheduled.
                if (pseudoText.getText().length() < 2) {
                    int inputGrey = R.style.inputGreyTheme;
                    pseudoLayout.setHintTextAppearance(inputGrey);
                    pseudoLayout.setErrorEnabled(false);
                    next.setActivated(false);
                } else if (pseudoText.getText().length() > 17) {
                    int inputRed = R.style.inputRedTheme;
                    // Error display is switched off, restyled and switched on again, so the new
                    // text appearance is applied to the message.
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(inputRed);
                    pseudoLayout.setHintTextAppearance(inputRed);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Ce pseudo est trop long...");
                } else if (pseudoText.getText().toString().contains(" ") || pseudoText.getText().toString().toLowerCase().contains("vidplay")) {
                    int inputRed = R.style.inputRedTheme;
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(inputRed);
                    pseudoLayout.setHintTextAppearance(inputRed);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Pseudo non valide");
                } else if (!pseudoText.getText().toString().matches("[a-zA-Z0-9]*")) {

                    int inputRed = R.style.inputRedTheme;
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(inputRed);
                    pseudoLayout.setHintTextAppearance(inputRed);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Caractères autorisés : A-Z, 0-9");
                } else {
                    // Debounce: typing "abc" quickly leaves one check for "abc", sent 300 ms after
                    // the last key. The values that valid text sets during a check are used by
                    // checkPseudo.
                    checkPseudoHandler.removeCallbacksAndMessages(null);
                    checkPseudoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPseudo(s.toString());
                        }
                    }, 300);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The Done action on the keyboard only hides the keyboard; it does not submit the form.
        pseudoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(RegisterSocialPseudoActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        newsLetterCheckBox = (CheckBox) findViewById(R.id.checkbox_newsletter);
        cguCheckBox = (CheckBox) findViewById(R.id.checkbox_cgu);
        newsLetterText = findViewById(R.id.newsletter_text);
        cguText = findViewById(R.id.cgu_text);

        newsLetterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the newsletter label acts like tapping its check box.
                newsLetterCheckBox.performClick();
            }
        });

        // The text is built from three literal parts; the middle one, with its leading and
        // trailing spaces, runs from index 13 to 49.
        Spannable spanCreationCGU = Spannable.Factory.getInstance().newSpannable("J'accepte les" + " Conditions Générales d'Utilisation " + "de Vidplay");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vidplay.example/cgu"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // Offsets 13 to 49 are the end of "J'accepte les" (13 characters) plus the 36 characters
        // of the middle part, so the link and the blue colour cover exactly the terms wording.
        spanCreationCGU.setSpan(clickableSpan, 13, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanCreationCGU.setSpan(new ForegroundColorSpan(Color.BLUE), 13, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cguText.setText(spanCreationCGU);

        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        cguText.setMovementMethod(LinkMovementMethod.getInstance());

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and the keyboard are requested after 100 ms, giving the window time to lay out
        // first.
        pseudoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                pseudoText.requestFocus();
                imm.showSoftInput(pseudoText, 0);
            }
        }, 100);


        if(AppUtils.hasNavBar(getResources())){
            adjustBottomScreen();
        }

    }

    /**
     * Sets 35 dp side margins and a bottom margin of the navigation bar height plus 35 dp, so the
     * Next button stays above a virtual navigation bar.
     */
    private void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
        params.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.virtualNavBarHeight(getResources()) + AppUtils.dptopx(35, this));
        nextLayout.setLayoutParams(params);
        nextLayout.requestLayout();
    }

    /**
     * Asks the server whether the text is free and updates the field style. A result is applied
     * only if the field still holds the same text, so a late answer for an older value cannot mark
     * a newer name as available.
     */
    private void checkPseudo(final String text) {
        // Cancels a request tagged checkPseudo that may still be running from an earlier call
        // before a new one starts.
        AndroidNetworking.forceCancel("checkPseudo");
        final JSONObject json = new JSONObject();
        try {
            json.put("username", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        User.checkPseudoAvailability(json, new User.checkPseudoAvailabilityListener() {
            @Override
            public void onResponse(Boolean isAvailable) {
                if (text.equals(pseudoText.getText().toString())) {
                    if (isAvailable) {
                        isPseudoAvailable = true;
                        int inputGreen = R.style.inputGreenTheme;
                        pseudoLayout.setErrorEnabled(false);
                        pseudoLayout.setErrorTextAppearance(inputGreen);
                        pseudoLayout.setHintTextAppearance(inputGreen);
                        pseudoLayout.setErrorEnabled(true);
                        pseudoLayout.setError("Ce pseudo est disponible !");
                        // An available name activates Next only if the terms are already accepted.
                        // If they are not, ticking the box later activates it through
                        // onCheckboxClicked.
                        if(cguCheckBox.isChecked()){
                            next.setActivated(true);
                        }
                    } else {
                        isPseudoAvailable = false;
                        int inputRed = R.style.inputRedTheme;
                        pseudoLayout.setErrorEnabled(false);
                        pseudoLayout.setErrorTextAppearance(inputRed);
                        pseudoLayout.setHintTextAppearance(inputRed);
                        pseudoLayout.setErrorEnabled(true);
                        next.setActivated(false);
                        pseudoLayout.setError("Ce pseudo est déjà utilisé !");
                    }
                }
            }

            @Override
            public void onError() {
                // Errors for outdated text are ignored, so no toast appears for a name the user
                // has already changed.
                if (text.equals(pseudoText.getText().toString())) {
                    Toast.makeText(RegisterSocialPseudoActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Handles clicks from the two check boxes, identified by view id. The terms box keeps the rule
     * that Next is active only when the terms are accepted and the pseudo is available. The
     * newsletter box just records its state.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkbox_cgu:
                next.setActivated(checked && isPseudoAvailable);
                break;
            case R.id.checkbox_newsletter:
                isNewsLetterChecked = checked;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Starts an Amplify sign-out through the first browser package that
        // AppUtils.getCustomTabsPackages returns. On success the Cognito provider cache in the
        // key-value store is cleared. The screen is finished by super.onBackPressed without
        // waiting for the result.
        Amplify.Auth.signOut(AWSCognitoAuthSignOutOptions.builder().browserPackage(AppUtils.getCustomTabsPackages(this).get(0).activityInfo.packageName).build(),
                () -> {
                    new AWSKeyValueStore(RegisterSocialPseudoActivity.this, "CognitoIdentityProviderCache", true).clear();
                    Log.i("AuthQuickstart", "Global Signed out successfully");
                },
                error -> Log.e("AuthQuickstart", error.toString())
        );
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On each touch-down outside the focused text field, focus is cleared and the keyboard
        // hidden. Touches inside the field are left alone.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the views still receive the tap that closed the
        // keyboard.
        return super.dispatchTouchEvent(ev);
    }
}
