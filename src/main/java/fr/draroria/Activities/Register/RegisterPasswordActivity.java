/*
 * Runs the password step of a sign-up flow. It reads the pseudo and mail from the launching
 * intent's extras, checks the typed password's length as it changes, and allows Next only when
 * that check passes and the terms box is ticked. The Next button's activated state is the validity
 * flag, set by the text watcher and by onCheckboxClicked; its clickable state is turned off while
 * a sign-up request runs, so repeated taps do nothing. With a network, Next calls Amplify Auth
 * signUp, using the pseudo as username and the mail as the email attribute. A complete sign-up
 * opens the completion screen, and a failure restores the button and shows a toast.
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
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

public class RegisterPasswordActivity extends AppCompatActivity {

    private AppCompatButton next;
    private RelativeLayout nextLayout;
    private ImageView previous;
    private TextView textButton;
    private EditText passwordText;
    /**
     * Tracks the visibility toggle and starts false. Each touch on the right-hand icon flips it
     * and swaps the transformation method and the icon together.
     */
    private Boolean passwordhidden;
    private TextInputLayout passwordLayout;
    private CheckBox newsLetterCheckBox;
    private CheckBox cguCheckBox;
    private TextView newsLetterText;
    private TextView cguText;
    /**
     * Newsletter choice, false until the newsletter box is clicked; it is forwarded only after a
     * complete sign-up.
     */
    private boolean isNewsLetterChecked;
    /**
     * Taken from the field when Next is pressed, not on each keystroke, so the value forwarded is
     * the one that was sent to signUp.
     */
    private String password;
    /**
     * Both stay null when the intent has no extras, and are then passed as null to signUp.
     */
    private String pseudo;
    private String mail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws; the
        // fullscreen flag hides the status bar for this screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register_activity_password);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            pseudo = bundle.getString("pseudo");
            mail = bundle.getString("mail");
        }

        previous = (ImageView) findViewById(R.id.previous);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textButton = (TextView) findViewById(R.id.textConnect);

        nextLayout= (RelativeLayout) findViewById(R.id.registerLayout);
        next = (AppCompatButton) findViewById(R.id.buttonNextPassword);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Activated means valid input: a password of 8 to 25 characters and the terms box
                // ticked. A tap on an inactive button is ignored here.
                if(next.isActivated()) {

                    // Turns off clicks at once so a second tap cannot start a duplicate signUp.
                    // Each failure path below turns them back on.
                    next.setClickable(false);
                    if(AppUtils.isNetworkAvailable(RegisterPasswordActivity.this)) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        View currentfocusedview = getCurrentFocus();
                        // getCurrentFocus can return null. A fresh View stands in so
                        // getWindowToken can still be called without a NullPointerException.
                        if(currentfocusedview==null) {
                            currentfocusedview= new View(RegisterPasswordActivity.this);
                        }
                        imm.hideSoftInputFromWindow(currentfocusedview.getWindowToken(), 0);
                        textButton.setText("envoi...");

                        password = passwordText.getText().toString();

                        // The success and failure Consumers are called back by Amplify later, not
                        // inline. The failure path therefore moves to the UI thread before it
                        // touches any view.
                        Amplify.Auth.signUp(pseudo, password,
                                AuthSignUpOptions.builder()
                                        .userAttribute(AuthUserAttributeKey.email(), mail)
                                        .build(),
                                new Consumer<AuthSignUpResult>() {

                                    @Override
                                    public void accept(@NonNull AuthSignUpResult result) {
                                        Log.e("AuthQuickStart", "Result: " + result.toString());
                                        // Only a complete sign-up moves on. Any other result is
                                        // logged and nothing more happens in this callback.
                                        if (result.isSignUpComplete()) {
                                            Intent intent = new Intent(RegisterPasswordActivity.this, RegisterCompletedActivity.class);
                                            intent.putExtra("pseudo", pseudo);
                                            intent.putExtra("password", password);
                                            intent.putExtra("isNewsLetterChecked", isNewsLetterChecked);
                                            startActivity(intent);
                                        }
                                    }
                                },
                                new Consumer<AuthException>() {

                                    @Override
                                    public void accept(@NonNull AuthException error) {
                                        Log.e("AuthQuickStart", "Sign up failed", error);
                                        // View updates must run on the main thread, so the label
                                        // reset and the re-enabling of clicks are posted there.
                                        RegisterPasswordActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textButton.setText("Terminer");
                                                // Posting the toast again defers it until this
                                                // runnable ends, so setClickable(true) below runs
                                                // first.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The error kind is chosen by a substring of the
                                                        // exception's text. Any message containing "already"
                                                        // gets the "user exists" toast; every other message
                                                        // gets the generic one.
                                                        if(error.toString().contains("already")){
                                                            Toast.makeText(RegisterPasswordActivity.this,"L'utilisateur existe déjà, essaie de te connecter avec tes identifiants",Toast.LENGTH_LONG).show();
                                                        }
                                                        else
                                                            Toast.makeText(RegisterPasswordActivity.this,"Une erreur est survenue pendant l'inscription, veuillez réessayer plus tard",Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                next.setClickable(true);
                                            }
                                        });
                                    }
                                }
                        );
                    }
                    else{
                        // With no network no request is sent. The button is made clickable again
                        // and a toast reports the missing connection.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                next.setClickable(true);
                                Toast.makeText(RegisterPasswordActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                            }
                        });
                    }


                }
            }
        });
        // Starts inactive, so Next does nothing until the text watcher or the terms box activates
        // it.
        next.setActivated(false);

        passwordText = (EditText)findViewById(R.id.passwordTextRegistrer);
        passwordLayout = (TextInputLayout)findViewById(R.id.passwordRegistrerLayout);
        passwordhidden = false;
        // The field starts with the "visibility off" icon on the right. Its presence is what the
        // touch handler checks before toggling.
        passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this,R.drawable.ic_visibility_off_black_24dp), null);
        passwordText.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke re-evaluates the whole length. For example, 5 characters gives
                // "too short" in red and deactivates Next, and 30 characters gives "too long".
                if(passwordText.getText().length()==0){
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(false);
                } else if(passwordText.getText().length()>0 && passwordText.getText().length()<8){
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputRedTheme);
                    // Turning errors off and then on again, with the appearance set in between,
                    // makes the new red or green style apply to the message shown.
                    passwordLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    passwordLayout.setError("Mot de passe trop court");
                }
                else if(passwordText.getText().length()>25){
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    passwordLayout.setError("Mot de passe trop long");
                }else if(passwordText.getText().length()>=8){
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputGreenTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputGreenTheme);
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError("Mot de passe valide");
                    if(cguCheckBox.isChecked())
                        next.setActivated(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (passwordText.getCompoundDrawables()[2] != null) {
                        // Touch on the right-hand drawable toggles password visibility
                        if (event.getX() >= (passwordText.getRight() - passwordText.getCompoundDrawables()[2].getBounds().width()) ) {
                            if(passwordhidden){
                                passwordText.setTransformationMethod(null);
                                passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RegisterPasswordActivity.this,R.drawable.ic_visibility_off_black_24dp), null);
                                passwordhidden = false;
                            } else{
                                passwordText.setTransformationMethod(new PasswordTransformationMethod());
                                passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RegisterPasswordActivity.this,R.drawable.ic_visibility_black_24dp), null);
                                passwordhidden = true;
                            }
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, so cursor placement
                // and focus keep working.
                return false;
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, by hiding the keyboard. Any other action
                // returns false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    handled = true;
                }
                return handled;
            }
        });


        newsLetterCheckBox = (CheckBox) findViewById(R.id.checkbox_newsletter);
        cguCheckBox = (CheckBox) findViewById(R.id.checkbox_cgu);
        newsLetterText = (TextView) findViewById(R.id.newsletter_text);
        cguText = (TextView) findViewById(R.id.cgu_text);

        // Tapping the label forwards to the newsletter checkbox, so the box toggles as if it had
        // been tapped itself.
        newsLetterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newsLetterCheckBox.performClick();
            }
        });

        String coloredText = "J'accepte les";
        String first = coloredText + " Conditions Générales d'Utilisation ";
        // This local String shadows the button field of the same name. From here to the end of
        // onCreate, next means this text.
        String next = "de Playback";
        Spannable word2 = new SpannableString(first + next);

            // The clickable link covers " Conditions Générales d'Utilisation "
            word2.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.playback-app.example/cgu"));
                                  startActivity(intent);
                              }
                              // Drops the link underline. The blue ForegroundColorSpan below marks
                              // the link instead.
                              public void updateDrawState(TextPaint ds) {
                                  ds.setUnderlineText(false);
                              }
                          },coloredText.length(),
                    first.length()
                    ,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            word2.setSpan(new ForegroundColorSpan(Color.BLUE), coloredText.length(),
                    first.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cguText.setText(word2);
            // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
            cguText.setMovementMethod(LinkMovementMethod.getInstance());

        final InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after 100 ms through the view's message queue. requestFocus comes first because
        // showSoftInput acts on the focused view.
        passwordText.postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordText.requestFocus();
                imm.showSoftInput(passwordText, 0);
            }
        }, 100);

        // When a navigation bar is present, the Next layout gets extra bottom margin so the bar
        // does not cover it.
        if(AppUtils.hasNavBar(getResources())){
            adjustBottomScreen();
        }

    }


    /**
     * The newsletter box only records its state, which is forwarded after a successful sign-up.
     * The terms box activates Next only when it is checked and the password has 8 to 25
     * characters.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_newsletter:
                if (checked)
                    isNewsLetterChecked = true;
                else
                    isNewsLetterChecked = false;
                break;
            case R.id.checkbox_cgu:
                // Uses the same 8 to 25 bounds as the text watcher. For example, ticking the box
                // with a 10-character password activates Next, and unticking it always deactivates
                // Next.
                if (checked && passwordText.getText().length()>=8 && passwordText.getText().length()<=25)
                    next.setActivated(true);
                else
                    next.setActivated(false);
                break;
        }
    }

    /**
     * Sets 35 dp on the left and right and 75 dp at the bottom, converted to pixels through
     * AppUtils.dptopx. The top margin becomes 0. requestLayout applies the new margins.
     */
    private void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
        marginParams.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.dptopx(75, this));
        nextLayout.setLayoutParams(marginParams);
        nextLayout.requestLayout();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * On a finger-down outside the focused text field, clears its focus and hides the keyboard.
     * Global visible rect and raw coordinates are both in screen space, so the two can be compared
     * directly.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        if(event.getAction() ==  MotionEvent.ACTION_DOWN){
            View view = getCurrentFocus();
            if(view instanceof AutoCompleteTextView  || view instanceof EditText){
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if(!outRect.contains((int) event.getRawX(), (int) event.getRawY())){
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
            }
        }

        // Always passes the event on, so the tapped view still receives it after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(event);
    }

}
