/*
 * Checks a typed mail address in two stages before registration continues. Each edit first runs
 * the local format check. A well-formed address then schedules a server availability check through
 * checkMailHandler 300 ms later, and every new edit removes that scheduled run. checkMail applies
 * an answer only while the field still holds the text it checked, and only a "free" answer
 * activates the button. The button then passes pseudo and mail on to RegisterPasswordActivity.
 */
package fr.draroria.Activities.Register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.androidnetworking.AndroidNetworking;
import com.google.android.material.textfield.TextInputLayout;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second registration step: reads "pseudo", asks for a mail address that must be valid and free
 * on the server, then passes "pseudo" and "mail" on to the password step.
 */
public class RegisterMailActivity extends AppCompatActivity {

    private ImageView previous;
    private AppCompatButton next;
    private EditText mailText;
    private TextInputLayout mailLayout;
    private RelativeLayout nextLayout;
    /**
     * A Handler built without arguments runs its posted tasks on the thread that created it, here
     * the main thread, so the delayed checkMail can touch views.
     */
    private Handler checkMailHandler = new Handler();
    private String pseudo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register_activity_mail);

        // The pseudo from the previous step is only passed on, never shown or checked here.
        pseudo = getIntent().getStringExtra("pseudo");

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nextLayout = findViewById(R.id.registerLayout);
        next = findViewById(R.id.buttonNextMail);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an address the server said is free activates the button.
                if(next.isActivated() && AppUtils.isNetworkAvailable(RegisterMailActivity.this)){
                    // This screen is not finished, so going back from the password step returns
                    // here with the address still typed.
                    Intent intent = new Intent(RegisterMailActivity.this, RegisterPasswordActivity.class);
                    intent.putExtra("pseudo", pseudo);
                    intent.putExtra("mail", mailText.getText().toString());
                    startActivity(intent);
                }
            }
        });
        // The button starts inactive; only a successful availability check turns it on.
        next.setActivated(false);

        mailText = findViewById(R.id.mailTextRegistrer);
        mailLayout = findViewById(R.id.mailRegistrerLayout);

        mailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                // Every edit drops the pending check and any request in flight.
                checkMailHandler.removeCallbacksAndMessages(null);
                AndroidNetworking.forceCancel("checkMail");
                // Any edit switches the button off, so an address confirmed as free cannot be
                // submitted after it has been changed.
                next.setActivated(false);

                // An empty field gets a grey hint, no message and no server check.
                if(mailText.getText().length() == 0){
                    mailLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    mailLayout.setErrorEnabled(false);
                }else if(!AppUtils.isValidEmail(mailText.getText().toString())){
                    // A malformed address shows a red error, and no server check is scheduled for
                    // it.
                    mailLayout.setErrorEnabled(false);
                    mailLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    mailLayout.setHintTextAppearance(R.style.inputRedTheme);
                    mailLayout.setErrorEnabled(true);
                    mailLayout.setError("Adresse mail non valide");
                }else{
                    // 300 ms after the last key, one check for the text left then.
                    checkMailHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For example, if two well-formed versions are typed less than 300 ms
                            // apart, the first scheduled run is removed before it fires and only
                            // the second is sent.
                            checkMail(charSequence.toString());
                        }
                    }, 300);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
        mailText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mailText.requestFocus();
                imm.showSoftInput(mailText, 0);
            }
        }, 100);

        if(AppUtils.hasNavBar(getResources())){
            // Only devices with a navigation bar get the adjusted bottom margin.
            adjustBottomScreen();
        }
    }

    /**
     * Gives the button row 35 dp side margins and a 75 dp bottom margin, converted to pixels,
     * which raises it clear of the navigation bar.
     */
    private void adjustBottomScreen(){
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
        lp.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.dptopx(75, this));
        nextLayout.setLayoutParams(lp);
        nextLayout.requestLayout();
    }

    private void checkMail(final String text){
        // Cancels any earlier request under the same tag before this one is sent.
        AndroidNetworking.forceCancel("checkMail");
        JSONObject json = new JSONObject();
        try {
            json.put("email", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        User.checkMailAvailability(json, new User.checkMailAvailabilityListener() {
            @Override
            public void onResponse(Boolean response) {
                // A late answer for other text is dropped.
                if(text.equals(mailText.getText().toString())){
                    // For the current text, a true answer gives a green "disponible" message and
                    // activates the button. A false answer gives a red "déjà utilisée" message and
                    // leaves the button off.
                    mailLayout.setErrorEnabled(false);
                    mailLayout.setErrorTextAppearance(response ? R.style.inputGreenTheme : R.style.inputRedTheme);
                    mailLayout.setHintTextAppearance(response ? R.style.inputGreenTheme : R.style.inputRedTheme);
                    mailLayout.setErrorEnabled(true);
                    mailLayout.setError(response ? "Adresse mail disponible !" : "Cette adresse mail est déjà utilisée !");
                    next.setActivated(response);
                }
            }

            // On error the button stays off and a toast asks to try again.
            @Override
            public void onError() {
                // An error for text that has since changed is dropped without a toast.
                if (text.equals(mailText.getText().toString())) {
                    Toast.makeText(RegisterMailActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                }
            }
        });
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
