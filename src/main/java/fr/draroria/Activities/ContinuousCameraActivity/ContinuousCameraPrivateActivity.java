package fr.draroria.Activities.ContinuousCameraActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Match;
import fr.draroria.R;

/**
 * The match camera in SKILLS mode. Its placeholder match has the id "-1", so FFmpegEngine files
 * the clips in videos/prive and they are uploaded as free mode clips. The score and the match
 * sharing are hidden.
 */
public class ContinuousCameraPrivateActivity extends ContinuousCameraMatchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Match skills = new Match();
        skills.setId("-1");
        skills.setClub1("");
        skills.setClub2("");
        skills.setSportId(AppSharedPreference.getSportId(this));
        getIntent().putExtra("match", skills);
        super.onCreate(savedInstanceState);
        AppSharedPreference.setFirstTimeCameraSkills(this, false);
        findViewById(R.id.frame_score).setVisibility(View.GONE);
        findViewById(R.id.share_match).setVisibility(View.GONE);
    }

    @Override
    public void startActivity(Intent intent) {
        // The tutorial's restart button passes the placeholder match; without it the skills
        // tutorial plays and then comes back to this screen.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TutorialCameraActivity.class.getName())) {
            intent.removeExtra("match");
        }
        super.startActivity(intent);
    }
}
