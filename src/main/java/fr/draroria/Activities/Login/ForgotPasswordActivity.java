/*
 * Collects a new password and a verification code for a password reset, in a full-screen screen
 * whose title names the address passed in the launching intent's "destination" extra. Two text
 * watchers re-check both fields on every edit and keep the Next button activated only while the
 * password has 8 to 25 characters and the code exactly 6. A click on an activated Next returns
 * both values as RESULT_OK extras "newPass" and "code" and finishes. The password field's
 * right-hand icon toggles masking, and a touch outside a focused text field clears focus and hides
 * the keyboard.
 */
package fr.draroria.Activities.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Address shown in the title; stays null when the intent carries no "destination" extra.
     */
    private String mail;
    private TextView title;
    private ImageView previous;
    private AppCompatButton next;
    private TextView nextText;
    private TextInputLayout passwordLayout;
    private TextInputLayout codeLayout;
    private EditText passwordText;
    private EditText codeText;
    private RelativeLayout nextLayout;
    /**
     * True while the password field masks its text; the field starts unmasked, so this starts
     * false.
     */
    private Boolean passwordhidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this step and
        // the fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.register_activity_forgot_password);
        Bundle extras = getIntent().getExtras();
        if (extras!=null && extras.containsKey("destination")) {
            this.mail = extras.getString("destination");
        }
        title = findViewById(R.id.title_1);
        previous = findViewById(R.id.previous);
        next = findViewById(R.id.buttonNext);
        nextText = findViewById(R.id.textConnect);
        codeText = findViewById(R.id.codeForgotText);
        codeLayout = findViewById(R.id.codeForgotLayout);
        passwordText = findViewById(R.id.newPassForgotText);
        passwordLayout = findViewById(R.id.newPassForgotLayout);
        nextLayout = findViewById(R.id.forgotLayout);
        title.setText("Indique ton nouveau mot de passe avec le code de vérification que nous t'avons envoyé sur " +
                this.mail);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The gate is the activated state, not enabled, so the button always receives clicks but
        // acts only when both watchers have judged the fields valid.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (next.isActivated()) {
                    nextText.setText("envoi...");

                    String password;
                    String code;

                    password = passwordText.getText().toString();
                    code = codeText.getText().toString();

                    Intent sendBack = new Intent();

                    if (password == null || code == null) {
                        password = "";
                        code = "";
                    }

                    sendBack.putExtra("newPass", password);
                    sendBack.putExtra("code", code);
                    // Hands the values back to whichever activity started this one for a result;
                    // the caller reads them under the keys "newPass" and "code".
                    setResult(Activity.RESULT_OK, sendBack);
                    finish();
                }
            }
        });
        // Starts inactive so nothing can be sent before both fields have been typed into and
        // validated.
        next.setActivated(false);
        passwordhidden = false;
        // The initial icon is the "visibility off" one, matching the unmasked start state held in
        // passwordhidden.
        passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_visibility_off_black_24dp), null);
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The checks are separate ifs, not else-ifs, so a later match overrides an earlier
                // one. For 30 characters the 8-or-more block first shows green "Mot de passe
                // valide", then the over-25 block turns it red, shows "Mot de passe trop long" and
                // deactivates Next.
                if (passwordText.getText().length() == 0) {
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(false);
                }
                if (passwordText.getText().length() > 0 && passwordText.getText().length() < 8) {
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    passwordLayout.setError("Mot de passe trop court");

                }
                // This branch does not activate Next by itself, because the code field must also
                // be valid; that is decided by the final check below.
                if (passwordText.getText().length() >= 8) {
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputGreenTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputGreenTheme);
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError("Mot de passe valide");
                }
                if (passwordText.getText().length() > 25) {
                    passwordLayout.setErrorEnabled(false);
                    passwordLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setHintTextAppearance(R.style.inputRedTheme);
                    passwordLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    passwordLayout.setError("Mot de passe trop long");
                }
                // The same combined check is repeated in the code watcher, since an edit to either
                // field can complete a valid pair. For example, with a 10-character password,
                // typing the sixth code digit activates Next from the code watcher.
                if (passwordText.getText().length() >= 8 && passwordText.getText().length() <= 25 && codeText.getText().length() == 6) {
                    next.setActivated(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        passwordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                    // right-hand visibility icon.
                    if(passwordText.getCompoundDrawables()[2] != null) {
                        // A tap on the right-hand drawable toggles password visibility
                        if(event.getX() >= (passwordText.getRight() - passwordText.getCompoundDrawables()[2].getBounds().width())) {
                            // Each tap flips the state. When the field is masked, removing the
                            // transformation reveals the text and shows the "off" icon; otherwise
                            // a PasswordTransformationMethod masks it and the plain visibility
                            // icon is shown.
                            if (passwordhidden){
                                passwordText.setTransformationMethod(null);
                                passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ForgotPasswordActivity.this, R.drawable.ic_visibility_off_black_24dp), null);
                                passwordhidden = false;

                            }
                            else{
                                passwordText.setTransformationMethod(new PasswordTransformationMethod());
                                passwordText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(ForgotPasswordActivity.this, R.drawable.ic_visibility_black_24dp), null);
                                passwordhidden = true;
                            }
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch itself, such as placing
                // the cursor and taking focus.
                return false;
            }
        });

        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same override pattern as the password watcher: each if is evaluated in order
                // on the current length.
                if (codeText.getText().length() == 0) {
                    codeLayout.setErrorEnabled(false);
                    codeLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    next.setActivated(false);
                }
                // && binds tighter than ||, so this matches a length of 1 to 5 or any length above
                // 6. An empty field falls only in the first branch, which clears the error
                // instead.
                if (codeText.getText().length() > 0 && codeText.getText().length() < 6 || codeText.getText().length() > 6) {
                    codeLayout.setErrorEnabled(false);
                    codeLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    codeLayout.setHintTextAppearance(R.style.inputRedTheme);
                    codeLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    codeLayout.setError("Code non valide");

                }
                if (codeText.getText().length() == 6) {
                    codeLayout.setErrorEnabled(false);
                    codeLayout.setErrorTextAppearance(R.style.inputGreenTheme);
                    codeLayout.setHintTextAppearance(R.style.inputGreenTheme);
                    codeLayout.setErrorEnabled(true);
                    // A whitespace-only message keeps the error line in place with the green
                    // appearance while showing no visible words.
                    codeLayout.setError("      ");
                }
                if (passwordText.getText().length() >= 8 && passwordText.getText().length() <= 25 && codeText.getText().length() == 6) {
                    next.setActivated(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only on devices reported to have a navigation bar is the bottom area moved up.
        if (AppUtils.hasNavBar(getResources())) {
            adjustBottomScreen();
        }
    }

    /**
     * Replaces the layout's margins with 35 dp left and right, 0 top and 75 dp bottom, each
     * converted to pixels for this context, so the Next area clears the navigation bar.
     */
    private void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
        layoutParams.setMargins(AppUtils.dptopx(35, this),0, AppUtils.dptopx(35, this),AppUtils.dptopx(75, this));
        nextLayout.setLayoutParams(layoutParams);
        // Asks for a new layout pass so the new margins are applied.
        nextLayout.requestLayout();
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
        // The event is always passed on, so the view that was tapped still receives it after the
        // keyboard is dismissed.
        return super.dispatchTouchEvent( ev );
    }
}
