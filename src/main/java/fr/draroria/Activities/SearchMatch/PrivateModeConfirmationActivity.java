/*
 * On the film button, opens the tutorial when the skills camera is used for the first time and its
 * video exists, otherwise the private camera in a fresh task. The back icon only defers to
 * onBackPressed.
 */
package fr.draroria.Activities.SearchMatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraPrivateActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.R;

import java.io.File;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

/**
 * Explains the SKILLS mode, whose clips are private, and starts filming once confirmed: through the
 * skills tutorial on the first use, when it has been downloaded.
 */
public class PrivateModeConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_mode_confirmation_activity);
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.buttonFilm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the match flow, the file name is fixed rather than derived from the saved
                // sport.
                File tutoFile = new File(getFilesDir().getPath() + "/tutorials/tutorial_skills.mp4");
                Intent intent;
                // Without a match the tutorial goes on to the private camera.
                if (AppSharedPreference.firstTimeCameraSkills(PrivateModeConfirmationActivity.this) && tutoFile.exists()) {
                    intent = new Intent(PrivateModeConfirmationActivity.this, TutorialCameraActivity.class);
                } else {
                    intent = new Intent(PrivateModeConfirmationActivity.this, ContinuousCameraPrivateActivity.class);
                    // Clearing the task leaves the private camera alone on the back stack, so Back
                    // does not return here.
                    intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
                }
                // No match extra is put on either intent, unlike the match confirmation screen.
                startActivity(intent);
            }
        });
    }
}
