/*
 * Builds, for a signed-in user, the intent each activity's callers would send, and launches every
 * activity listed in the package manifest with it. The loop takes the manifest's activities in
 * turn, pairs each with its prepared intent or an empty one, and waits until it shows content or
 * finishes. It then tears the activity down before the next one. Intents left unused at the end
 * name screens that are not in the manifest.
 */
package fr.draroria;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import fr.draroria.Models.Match;
import fr.draroria.Models.Video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidManifestTest extends AppTest {

    /** Each activity of the manifest opens from the intent its callers build, for a signed-in user. */
    @Test
    public void everyActivityOpensFromItsIntent() throws Exception {
        String pseudo = signIn();
        // A fully filled match, shared by the screens that receive a "match" extra.
        Match match = new Match();
        match.setId("1");
        match.setClub1("US St Aubin");
        match.setClub2("FC Val Brenne");
        match.setCompetition("Départemental 1");
        match.setLocation("Stade de St Aubin");
        match.setDate("2024-05-12T15:00:00Z");
        match.setSportId("football");
        match.setType(0);
        // A second match with id "-1" and type 9 is the only element of the list given to
        // SearchMatchActivity.
        Match none = new Match();
        none.setId("-1");
        none.setType(9);
        ArrayList<Match> matchs = new ArrayList<>();
        matchs.add(none);
        // The name joins match id, time in millis, action, pseudo and sport with "~", as uploaded
        // clips are named. Only the path is used; nothing writes the file here.
        File clip = new File(context().getCacheDir(), "1~1715526000000~wow~" + pseudo + "~football.mp4");
        Video video = new Video();
        video.setNode_id("1");
        video.setMatch_id("1");
        video.setUri(Uri.fromFile(clip));
        video.setThumbnailUri(Uri.fromFile(clip));
        video.setFilePath(clip.getPath());
        ArrayList<Video> videos = new ArrayList<>();
        videos.add(video);

        // Keys are class names relative to the fr.draroria.Activities package, matching the name
        // derived from each manifest entry below.
        Map<String, Intent> intents = new HashMap<>();
        intents.put("Login.ForgotPasswordActivity", new Intent().putExtra("destination", "j***@mail.example"));
        intents.put("Register.RegisterMailActivity", new Intent().putExtra("pseudo", pseudo));
        intents.put("Register.RegisterPasswordActivity", new Intent().putExtra("pseudo", pseudo).putExtra("mail", pseudo + "@mail.example"));
        intents.put("Register.RegisterCompletedActivity", new Intent().putExtra("pseudo", pseudo).putExtra("password", PASSWORD)
                .putExtra("isNewsLetterChecked", true));
        intents.put("Comment.CommentActivity", new Intent().putExtra("video", video));
        intents.put("SearchMatch.SearchMatchActivity", new Intent().putExtra("matchs", matchs));
        intents.put("SearchMatch.MatchConfirmationActivity", new Intent().putExtra("match", match)
                .putExtra("transition1", "logo1Transition0").putExtra("transition2", "logo2Transition0").putExtra("transition3", "eclairTransition0"));
        intents.put("Tutorial.TutorialCameraActivity", new Intent().putExtra("match", match));
        intents.put("ContinuousCameraActivity.ContinuousCameraMatchActivity", new Intent().putExtra("match", match));
        intents.put("Video.VideoCamera", new Intent().putExtra("argTransitionName", "thumbnailTransition0")
                .putExtra("argThumbnailUri", video.getThumbnailUri().toString()).putExtra("pos", 0)
                .putExtra("video", video).putExtra("videos", videos));

        ActivityInfo[] activities = context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            String name = info.name.substring("fr.draroria.Activities.".length());
            // The entry is removed when used, so after the loop the map holds only keys that
            // matched no manifest activity. Activities without an entry get an empty intent.
            Intent intent = intents.containsKey(name) ? intents.remove(name) : new Intent();
            @SuppressWarnings("unchecked")
            ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name),
                    intent.setClassName(context(), info.name)).setup();
            // Advances the simulated main looper by one second, so delayed work posted during
            // setup runs before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ViewGroup content = c.get().findViewById(android.R.id.content);
            try {
                // the launcher shows nothing and finishes once the server's sports are in
                waitFor(() -> c.get().isFinishing() || content.getChildCount() > 0);
            } catch (AssertionError e) {
                // Rethrows with the activity's short name, so a timeout reports which screen
                // failed to show anything.
                throw new AssertionError(name);
            }
            // Each activity is torn down before the next is built, so none stays running during
            // another's launch.
            c.pause().stop().destroy();
        }
        assertTrue("not in the manifest: " + intents.keySet(), intents.isEmpty());
    }
}
