/*
 * Registration step where the user picks a pseudo. Each edit is checked locally first: 2 to 17
 * characters, no space, no "rematch" in any letter case, and only ASCII letters and digits. After
 * a 300 ms pause, checkPseudo asks the server whether the name is free. Only an "available" reply
 * activates the next button, which then opens RegisterMailActivity with the text. Stale checks are
 * dropped in three ways: checkPseudoHandler clears pending runs, requests tagged "checkPseudo" are
 * cancelled, and each reply is compared with the current text.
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

public class RegisterPseudoActivity extends AppCompatActivity {

    private ImageView previous;
    private AppCompatButton next;
    private EditText pseudoText;
    /**
     * Holds at most one pending availability check. Every keystroke clears it, so only the last
     * edit within a 300 ms window reaches the server.
     */
    private Handler checkPseudoHandler = new Handler();
    private TextInputLayout pseudoLayout;
    private RelativeLayout nextLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register_activity_pseudo);

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nextLayout = findViewById(R.id.registerLayout);
        next = findViewById(R.id.buttonNextPseudo);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gating uses the activated state, not enabled, so the button stays clickable but
                // does nothing until a server check succeeds and a network is available.
                if(next.isActivated() && AppUtils.isNetworkAvailable(RegisterPseudoActivity.this)){
                    Intent registerMailActivityIntent = new Intent(RegisterPseudoActivity.this , RegisterMailActivity.class);
                    // The text is read at click time. Any edit deactivates the button, so this is
                    // the same text the last successful check approved.
                    registerMailActivityIntent.putExtra("pseudo" , pseudoText.getText().toString());
                    startActivity(registerMailActivityIntent);
                }
            }
        });

        // Starts off. Only a positive reply in checkPseudo turns it on.
        next.setActivated(false);

        pseudoText = findViewById(R.id.pseudoTextRegistrer);

        pseudoLayout = findViewById(R.id.pseudoRegistrerLayout);

        pseudoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {

                // Drops the delayed check from the previous keystroke and cancels any request
                // tagged "checkPseudo", so an older name cannot finish its check after this edit.
                checkPseudoHandler.removeCallbacksAndMessages(null);
                AndroidNetworking.forceCancel("checkPseudo");

                // Any edit invalidates the earlier availability result until a new check for this
                // exact text succeeds.
                next.setActivated(false);

                // Covers empty and one-character text, such as "a". The field gets a neutral grey
                // hint with no error, because the user is still typing.
                if(pseudoText.getText().length() < 2){
                    pseudoLayout.setHintTextAppearance(R.style.inputGreyTheme);
                    pseudoLayout.setErrorEnabled(false);
                    next.setActivated(false);
                }else if(pseudoText.getText().length() > 17){
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setHintTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Ce pseudo est trop long...");
                }else if(pseudoText.getText().toString().contains(" ") || pseudoText.getText().toString().toLowerCase().contains("rematch")){
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setHintTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Pseudo non valide");
                }else if (!pseudoText.getText().toString().matches("[a-zA-Z0-9]*")){
                    pseudoLayout.setErrorEnabled(false);
                    pseudoLayout.setErrorTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setHintTextAppearance(R.style.inputRedTheme);
                    pseudoLayout.setErrorEnabled(true);
                    next.setActivated(false);
                    pseudoLayout.setError("Caractères autorisés : A-Z, 0-9");
                }else{
                    checkPseudoHandler.removeCallbacksAndMessages(null);
                    // Debounce: if the user types "abc" quickly, only the run queued after "c"
                    // survives to call checkPseudo.
                    checkPseudoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkPseudo(charSequence.toString());
                        }
                    },300);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        pseudoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done key goes through the same click handler, so it obeys the
                // same activation and network checks.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    next.performClick();
                    return true;
                }else{
                    return false;
                }
            }

        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Posted with a 100 ms delay so the field is attached when focus and the soft keyboard are
        // requested.
        pseudoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                pseudoText.requestFocus();
                imm.showSoftInput(pseudoText, 0);
            }
        }, 100);

        // On devices with a navigation bar, the button container is moved up so it is not covered.
        if(AppUtils.hasNavBar(getResources())){
            adjustBottomScreen();
        }
    }

    private void adjustBottomScreen(){
        // The cast assumes the container's parent gives it margin layout params. Left and right
        // margins are set to 35 dp, bottom to 75 dp and top to 0, each converted to pixels.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)nextLayout.getLayoutParams();
        lp.setMargins(AppUtils.dptopx(35 , this) , 0 , AppUtils.dptopx(35 , this) , AppUtils.dptopx(75 , this));
        nextLayout.setLayoutParams(lp);
        nextLayout.requestLayout();
    }

    private void checkPseudo(final String text){

        // Cancels again here because this method may run while a request from an earlier text is
        // still open.
        AndroidNetworking.forceCancel("checkPseudo");

        final JSONObject json = new JSONObject();

        try {
            // The body is {"username": text}. If the put fails, the error is only logged and the
            // check still goes out.
            json.put("username" , text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        User.checkPseudoAvailability(json, new User.checkPseudoAvailabilityListener() {
            @Override
            public void onResponse(Boolean response) {
                // Guards against late replies. A reply for "abc" that arrives after the field
                // became "abcd" is ignored, so the button never turns on for text that was not
                // checked.
                if(text.equals(pseudoText.getText().toString())){
                    // true means the name is free. Only this branch activates the button.
                    if(response){
                        pseudoLayout.setErrorEnabled(false);
                        pseudoLayout.setErrorTextAppearance(R.style.inputGreenTheme);
                        pseudoLayout.setHintTextAppearance(R.style.inputGreenTheme);
                        pseudoLayout.setErrorEnabled(true);
                        pseudoLayout.setError("Ce pseudo est disponible !");

                        next.setActivated(true);
                    }else{
                        pseudoLayout.setErrorEnabled(false);
                        pseudoLayout.setErrorTextAppearance(R.style.inputRedTheme);
                        pseudoLayout.setHintTextAppearance(R.style.inputRedTheme);
                        pseudoLayout.setErrorEnabled(true);
                        next.setActivated(false);
                        pseudoLayout.setError("Ce pseudo est déjà utilisé !");
                    }
                }
            }

            // On error the button stays off and a toast asks to try again.
            @Override
            public void onError() {
                // The same staleness guard keeps a failed old request from showing a toast about a
                // name the user already changed.
                if (text.equals(pseudoText.getText().toString())) {
                    Toast.makeText(RegisterPseudoActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch down outside the focused text field's on-screen rectangle, focus is cleared
        // and the keyboard hidden. Raw coordinates are used because getGlobalVisibleRect returns
        // screen coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on afterwards, so a tap that hides the keyboard still reaches
        // the button under it.
        return super.dispatchTouchEvent(event);
    }
}
