/*
 * Finishes registration by signing the new account in and moving to the main screen. onCreate
 * reads the pseudo, password and newsletter flag from the intent and greets the user by pseudo. A
 * tap starts signIn, which chains the Amplify sign-in, the user-details request, the opt-out call
 * when needed, and finally MainActivity on a cleared task. Every failure path ends in showError,
 * which unlocks the button and resets its label.
 */
package fr.draroria.Activities.Register;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.amplifyframework.core.Amplify;
import com.androidnetworking.error.ANError;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

/**
 * Last registration screen, shown once the sign-up is complete: signs the new user in with the
 * pseudo and password of the previous steps, loads their details, sends the newsletter opt-out
 * when the box was left unchecked and opens MainActivity.
 */
public class RegisterCompletedActivity extends AppCompatActivity {

    private ImageView previous;
    private AppCompatButton next;
    private TextView textButton;
    private RelativeLayout nextLayout;
    private String pseudo;
    private String password;
    private boolean isNewsLetterChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register_activity_completed);

        pseudo = getIntent().getStringExtra("pseudo");
        password = getIntent().getStringExtra("password");
        // A missing extra reads as false, which counts as an unchecked box, so the opt-out is sent
        // after sign-in.
        isNewsLetterChecked = getIntent().getBooleanExtra("isNewsLetterChecked", false);

        ((TextView) findViewById(R.id.title_1)).setText("Bienvenue " + pseudo + " !\nTon compte est créé.");

        previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textButton = findViewById(R.id.textConnect);
        nextLayout = findViewById(R.id.registerLayout);
        next = findViewById(R.id.buttonNextCompleted);
        // The button is active from the start because there is nothing to validate on this screen.
        next.setActivated(true);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(next.isActivated()){
                    if(AppUtils.isNetworkAvailable(RegisterCompletedActivity.this)){
                        // Blocks a second sign-in while one is pending.
                        next.setClickable(false);
                        textButton.setText("Connexion...");
                        // signIn runs only after the network check, with the button already
                        // locked.
                        signIn();
                    }else{
                        Toast.makeText(RegisterCompletedActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        if(AppUtils.hasNavBar(getResources())){
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nextLayout.getLayoutParams();
            lp.setMargins(AppUtils.dptopx(35, this), 0, AppUtils.dptopx(35, this), AppUtils.dptopx(75, this));
            nextLayout.setLayoutParams(lp);
            nextLayout.requestLayout();
        }
    }

    private void signIn(){
        Amplify.Auth.signIn(pseudo, password,
                result -> runOnUiThread(() -> {
                    // A sign-in that returns without being complete, for example because a further
                    // step is required, is treated as a failure with a toast.
                    if(!result.isSignInComplete()){
                        showError(true);
                        return;
                    }
                    // The user name is stored only after a complete sign-in.
                    AppSharedPreference.setUserName(RegisterCompletedActivity.this, pseudo);
                    // getCurrentUserDetails stores the details (saveUserPreferences) and shows its
                    // own error toast.
                    User.getCurrentUserDetails(RegisterCompletedActivity.this, new User.getCurrentUserDetailsListener() {
                        @Override
                        public void onResponse(User user) {
                            // A request is sent only when the box was unchecked; a checked box
                            // sends nothing. The call reads the user id from preferences, so it
                            // runs after the details have been stored.
                            if(!isNewsLetterChecked){
                                User.setNewsLetterConsentement(AppSharedPreference.getUserId(RegisterCompletedActivity.this), isNewsLetterChecked);
                            }
                            Intent intent = new Intent(RegisterCompletedActivity.this, MainActivity.class);
                            // These flags clear the registration screens from the task, so
                            // pressing back from the main screen cannot return to them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }

                        @Override
                        public void onError(ANError anError) {
                            // showError(false) resets the button without adding a second toast.
                            showError(false);
                        }
                    });
                }),
                error -> {
                    Log.e("AuthQuickstart", error.toString());
                    // The Amplify error callback posts to the UI thread before touching the
                    // button.
                    runOnUiThread(() -> showError(true));
                });
    }

    /**
     * Shared by every failure path: makes the button tappable again and resets its label. A toast
     * is shown only when toast is true.
     */
    private void showError(boolean toast){
        next.setClickable(true);
        textButton.setText("Se connecter");
        if(toast){
            Toast.makeText(this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
        }
    }
}
