package fr.draroria.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.amplifyframework.core.Amplify;

import fr.draroria.Activities.Login.HomeActivity;
import fr.draroria.Activities.Tutorial.TutorialActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Initializer;
import fr.draroria.Models.Sport;

/**
 * First screen. Stores the sports list the sport picker is built from, then opens the tutorial
 * until it is completed, the sign-in screen when no one is signed in, else the main screen.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sport.getSports(new Sport.getSportsListener() {
            @Override
            public void onResponse() {
                openNextScreen();
            }

            @Override
            public void onError(String err) {
                // Offline, the list stored by an earlier launch is used.
                openNextScreen();
            }
        });
    }

    private void openNextScreen() {
        Class<?> next = MainActivity.class;
        if (!AppSharedPreference.globalTutorialCompleted(this)) {
            next = TutorialActivity.class;
        } else if (!Initializer.isAmplifyConfigured || Amplify.Auth.getCurrentUser() == null) {
            next = HomeActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
