/*
 * Lets the signed-in user type a new mail address and submit it once it passes the format check. A
 * text watcher re-runs AppUtils.isValidEmail on each edit and copies the result into the button's
 * activated state and into the field's colour and message. The click handler reads that activated
 * state, checks the network, locks the button and sends the attribute update. Both Amplify
 * callbacks go through runOnUiThread before touching views. Success closes the screen, and failure
 * unlocks the button so the user can try again.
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

import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.core.Amplify;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

/**
 * Changes the mail address of the signed-in user: the Cognito "email" attribute, sent with
 * Amplify.Auth.updateUserAttribute once the typed address is valid.
 */
public class UpdateMailActivity extends AppCompatActivity {

    private ImageView previous;
    /**
     * Two flags are used separately: activated means the typed address is valid, and clickable is
     * turned off only while a request is pending.
     */
    private AppCompatButton next;
    private TextView textButton;
    private RelativeLayout nextLayout;
    private EditText mailText;
    private TextInputLayout mailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, otherwise the framework
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.update_mail_activity);

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves like the system back key, and nothing typed is sent.
                onBackPressed();
            }
        });

        textButton = findViewById(R.id.textConnect);
        nextLayout = findViewById(R.id.updateLayout);
        mailText = findViewById(R.id.mailText);
        mailLayout = findViewById(R.id.mailLayout);

        next = findViewById(R.id.buttonNext);
        // The button starts inactive, so nothing can be submitted until the watcher has validated
        // some text.
        next.setActivated(false);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the button is inactive does nothing at all, with no message.
                if(next.isActivated()){
                    if(AppUtils.isNetworkAvailable(UpdateMailActivity.this)){
                        // Turning clickable off stops a second tap from sending another update
                        // while this one is pending; the error callback turns it back on.
                        next.setClickable(false);
                        textButton.setText("envoi...");
                        // The address is read at tap time, so edits made while the request is in
                        // flight do not change what is sent.
                        Amplify.Auth.updateUserAttribute(new AuthUserAttribute(AuthUserAttributeKey.email(), mailText.getText().toString()),
                                result -> runOnUiThread(() -> {
                                    Toast.makeText(UpdateMailActivity.this, "Adresse mail modifiée !", Toast.LENGTH_LONG).show();
                                    // The screen closes only on success; on failure the user stays
                                    // here with the text intact.
                                    finish();
                                }),
                                error -> {
                                    Log.e("AuthQuickstart", error.toString());
                                    runOnUiThread(() -> {
                                        // The error path restores the button and its label so the
                                        // same address can be sent again.
                                        next.setClickable(true);
                                        textButton.setText("Valider");
                                        Toast.makeText(UpdateMailActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                    });
                                });
                    }else{
                        Toast.makeText(UpdateMailActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validity is recomputed from the whole field on every change, not from the
                // changed characters in s.
                boolean valid = AppUtils.isValidEmail(mailText.getText().toString());
                next.setActivated(valid);
                // An empty field gets a grey hint and no message, instead of a red error.
                if(mailText.getText().length() == 0){
                    mailLayout.setErrorEnabled(false);
                    mailLayout.setHintTextAppearance(R.style.inputGreyTheme);
                }else{
                    // The error is disabled, restyled and re-enabled so that the same error slot
                    // shows a green message for a valid address and a red one for an invalid one.
                    mailLayout.setErrorEnabled(false);
                    mailLayout.setErrorTextAppearance(valid ? R.style.inputGreenTheme : R.style.inputRedTheme);
                    mailLayout.setHintTextAppearance(valid ? R.style.inputGreenTheme : R.style.inputRedTheme);
                    mailLayout.setErrorEnabled(true);
                    mailLayout.setError(valid ? "Adresse mail valide" : "Adresse mail non valide");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done key goes through the same click handler, so the activated
                // and network checks still apply.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    next.performClick();
                    return true;
                }
                return false;
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting with a 100 ms delay lets the field be laid out and attached before it takes
        // focus and the keyboard is asked for.
        mailText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mailText.requestFocus();
                imm.showSoftInput(mailText, 0);
            }
        }, 100);

        // On devices with a navigation bar, the button row gets 35 dp side margins and a 75 dp
        // bottom margin, converted to pixels by dptopx, which raises it clear of the bar.
        if(AppUtils.hasNavBar(getResources())){
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
            lp.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.dptopx(75, this));
            nextLayout.setLayoutParams(lp);
            nextLayout.requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused field clears its focus and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getCurrentFocus can return null; instanceof is then false, so the touch is only
            // passed on.
            View v = getCurrentFocus();
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch inside the field's visible rectangle keeps the focus and the keyboard.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always forwarded, so the view that was touched still receives its tap.
        return super.dispatchTouchEvent(event);
    }
}
