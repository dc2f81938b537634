/*
 * Lets the signed-in user replace their password by typing the current one and a new one. A single
 * text watcher is attached to both fields. On any edit it re-checks the new password's length and
 * activates the button only when the current field is non-empty and the new one has 8 to 25
 * characters. setFieldState gives a field its colour and message. The click handler checks the
 * network, locks the button and calls the password update, posting both callbacks to the UI
 * thread. A rejection whose text contains "Incorrect" turns the current-password field red and
 * switches the button off until the next edit.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

/**
 * Changes the password of the signed-in user: the current password and a new one of 8 to 25
 * characters, sent with Amplify.Auth.updatePassword.
 */
public class UpdatePasswordActivity extends AppCompatActivity {

    private ImageView previous;
    /**
     * Two flags are used separately: activated means both fields pass the watcher's rules, and
     * clickable is turned off only while a request is pending.
     */
    private AppCompatButton next;
    private TextView textButton;
    private RelativeLayout nextLayout;
    private EditText oldPassText;
    private EditText newPassText;
    private TextInputLayout oldPassLayout;
    private TextInputLayout newPassLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, otherwise the framework
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.update_password_activity);

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textButton = findViewById(R.id.textConnect);
        nextLayout = findViewById(R.id.updateLayout);
        oldPassText = findViewById(R.id.oldPassText);
        oldPassLayout = findViewById(R.id.oldPassLayout);
        newPassText = findViewById(R.id.newPassText);
        newPassLayout = findViewById(R.id.newPassLayout);

        next = findViewById(R.id.buttonNext);
        // The button starts inactive because both fields are empty.
        next.setActivated(false);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the button is inactive is ignored silently.
                if(next.isActivated()){
                    if(AppUtils.isNetworkAvailable(UpdatePasswordActivity.this)){
                        // Turning clickable off blocks a second request while one is pending; both
                        // error branches turn it back on.
                        next.setClickable(false);
                        textButton.setText("envoi...");
                        // Both passwords are read at tap time.
                        Amplify.Auth.updatePassword(oldPassText.getText().toString(), newPassText.getText().toString(),
                                () -> runOnUiThread(() -> {
                                    Toast.makeText(UpdatePasswordActivity.this, "Mot de passe modifié !", Toast.LENGTH_LONG).show();
                                    // The screen closes only on success.
                                    finish();
                                }),
                                error -> {
                                    Log.e("AuthQuickstart", error.toString());
                                    runOnUiThread(() -> {
                                        // The button and its label are restored first, so either
                                        // error branch leaves the user able to retry.
                                        next.setClickable(true);
                                        textButton.setText("Valider");
                                        // A wrong current password is shown on its field.
                                        if(error.toString().contains("Incorrect")){
                                            setFieldState(oldPassLayout, R.style.inputRedTheme, "Mot de passe incorrect");
                                            // Switching the button off forces an edit before the
                                            // next attempt. That edit runs the watcher, which
                                            // clears this red state and re-evaluates the button.
                                            next.setActivated(false);
                                        }else{
                                            // Any other failure only shows a toast and leaves both
                                            // fields and their states as they were.
                                            Toast.makeText(UpdatePasswordActivity.this, "Échec du changement de mot de passe...", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                });
                    }else{
                        Toast.makeText(UpdatePasswordActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The watcher reads both fields directly rather than its s argument, so it gives the same
        // result whichever field fired it.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = newPassText.getText().length();
                // Every edit of either field clears the current-password field's error, including
                // a "Mot de passe incorrect" left by a rejected attempt.
                oldPassLayout.setErrorEnabled(false);
                oldPassLayout.setHintTextAppearance(R.style.inputGreyTheme);
                // Same rules as the sign-up: 8 to 25 characters.
                if(length == 0){
                    newPassLayout.setErrorEnabled(false);
                    newPassLayout.setHintTextAppearance(R.style.inputGreyTheme);
                }else if(length < 8){
                    // For example, 5 characters shows "too short", 26 shows "too long", and 8 or
                    // 25 show "valide".
                    setFieldState(newPassLayout, R.style.inputRedTheme, "Mot de passe trop court");
                }else if(length > 25){
                    setFieldState(newPassLayout, R.style.inputRedTheme, "Mot de passe trop long");
                }else{
                    setFieldState(newPassLayout, R.style.inputGreenTheme, "Mot de passe valide");
                }
                // For example, a current password "abc" with a new one of 10 characters activates
                // the button. An empty current field keeps it off even when the new password is
                // valid.
                next.setActivated(oldPassText.getText().length() > 0 && length >= 8 && length <= 25);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        oldPassText.addTextChangedListener(watcher);
        newPassText.addTextChangedListener(watcher);
        // Only the new-password field submits on Done; Done in the current-password field keeps
        // the default behaviour.
        newPassText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    next.performClick();
                    return true;
                }
                return false;
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and the keyboard go to the current-password field first, after a 100 ms delay that
        // lets the view be laid out.
        oldPassText.postDelayed(new Runnable() {
            @Override
            public void run() {
                oldPassText.requestFocus();
                imm.showSoftInput(oldPassText, 0);
            }
        }, 100);

        // With a navigation bar, the button row gets 35 dp side margins and a 75 dp bottom margin,
        // which raises it clear of the bar.
        if(AppUtils.hasNavBar(getResources())){
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
            lp.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.dptopx(75, this));
            nextLayout.setLayoutParams(lp);
            nextLayout.requestLayout();
        }
    }

    /**
     * Disables the error, sets the same style on the error text and the hint, then re-enables the
     * error and sets the message, so the colour and the message always change together.
     */
    private void setFieldState(TextInputLayout layout, int style, String message){
        layout.setErrorEnabled(false);
        layout.setErrorTextAppearance(style);
        layout.setHintTextAppearance(style);
        layout.setErrorEnabled(true);
        layout.setError(message);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused field clears its focus and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getCurrentFocus can return null, and the instanceof test then skips the rest.
            View v = getCurrentFocus();
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch inside the focused field keeps the focus and the keyboard.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always forwarded, so the touched view still gets its tap.
        return super.dispatchTouchEvent(event);
    }
}
