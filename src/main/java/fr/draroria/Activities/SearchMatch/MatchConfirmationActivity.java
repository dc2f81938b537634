/*
 * Reads the Match put under the "match" extra, fills the screen from it and, on the film button,
 * stamps it with the current time, saves it and opens the camera. The three transition names come
 * from extras, so the two logos and the eclair view join the shared-element animation begun by the
 * calling screen. They are set in onCreate, before that animation runs, and the back icon only
 * defers to onBackPressed.
 */
package fr.draroria.Activities.SearchMatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Match;
import fr.draroria.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

/**
 * Shows the match picked in a list, its logos arriving through the shared transition, and starts
 * filming it once confirmed.
 */
public class MatchConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.match_confirmation_activity);
        // The caller must supply a Match under "match": a missing extra leaves match null and the
        // first getLogo1 call throws. It is final so the film button's listener can capture it.
        final Match match = (Match) getIntent().getSerializableExtra("match");

        ImageView logo1 = findViewById(R.id.logo1);
        ImageView logo2 = findViewById(R.id.logo2);
        // Each name must equal the one the calling screen gave its matching view, or that view is
        // not animated.
        logo1.setTransitionName(getIntent().getStringExtra("transition1"));
        logo2.setTransitionName(getIntent().getStringExtra("transition2"));
        findViewById(R.id.eclair).setTransitionName(getIntent().getStringExtra("transition3"));

        // The same options serve both logos. With no disk cache, each logo is fetched again on
        // every visit, and fitCenter shows the whole image inside the view at its own ratio.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.fitCenter();
        Glide.with(this).load(match.getLogo1()).apply(requestOptions).into(logo1);
        Glide.with(this).load(match.getLogo2()).apply(requestOptions).into(logo2);

        ((TextView) findViewById(R.id.club1)).setText(match.getClub1());
        ((TextView) findViewById(R.id.club2)).setText(match.getClub2());
        ((TextView) findViewById(R.id.categorie)).setText(match.getCompetition());
        ((TextView) findViewById(R.id.location)).setText(match.getLocation());
        ((TextView) findViewById(R.id.date)).setText(AppUtils.getServerDateToLocaleHour(match.getDate()).replace(":", "h"));

        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.buttonFilm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatch(match);
            }
        });
    }

    /**
     * Saves the match with the start time in the form HomeFragment reads back to offer resuming
     * it, then opens the camera, after its tutorial on the first use, as AddMatchActivity does.
     */
    private void startMatch(Match match) {
        // The scheduled date is replaced by the device's current local time, so both the saved
        // match and the intent extra carry the moment filming began.
        match.setDate(new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(Calendar.getInstance().getTime()));
        AppSharedPreference.saveMatch(this, match);
        // The tutorial name comes from the sport: lowercased, spaces removed and é turned into e,
        // so a sport named "Beach Volley" looks for tutorial_beachvolley.mp4. Without that
        // downloaded file the camera opens directly, even on first use.
        File tutoFile = new File(getFilesDir().getPath() + "/tutorials/tutorial_" + AppSharedPreference.getSportName(this).toLowerCase().replaceAll(" ", "").replaceAll("é", "e") + ".mp4");
        Intent intent;
        if (AppSharedPreference.firstTimeCamera(this) && tutoFile.exists()) {
            intent = new Intent(this, TutorialCameraActivity.class);
        } else {
            intent = new Intent(this, ContinuousCameraMatchActivity.class);
            // Clearing the task makes the camera the only activity, so Back does not return to
            // this screen; the tutorial route keeps the stack.
            intent.setFlags(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("match", match);
        startActivity(intent);
    }
}
