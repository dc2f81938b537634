/*
 * Drives the home screen's match finder under Robolectric and checks what it opens. The `home`
 * helper leaves the choreographer paused, so animations move only as `idle(ms)` advances the
 * clock. The location tests create matches, grant or refuse the permission, feed a fix and read
 * the "type:id" rows carried by the intent that starts `SearchMatchActivity`. The saved-match
 * tests store a match some time back and check whether the finder's popup counts down to the
 * camera, resumes at once, forgets the match or is skipped.
 */
package fr.draroria.Activities.MainScreens.Home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.SearchMatch.MatchTestBase;
import fr.draroria.Activities.SearchMatch.SearchMatchActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Match;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends MatchTestBase {

    /**
     * The main screen of a user of the sport, its animation frames coming as the clock goes, as on a phone
     * (Robolectric runs a whole animation at once by default).
     */
    private static MainActivity home(String sportId) {
        ShadowChoreographer.setPaused(false);
        MainActivity main = main(sportId);
        // The paused flag belongs to the shared choreographer shadow, so it stays set for the rest
        // of the test once this returns.
        ShadowChoreographer.setPaused(true);
        return main;
    }

    /** Taps the finder and lets its animation end, when it asks for a fix or a permission. */
    private static void find(MainActivity main) {
        click(main, R.id.match_finder_center);
        // 1500 ms lets the finder's animation end before the test reads its text or answers its
        // prompt.
        idle(1500);
    }

    /** The list the finder opens. */
    private static List<String> opened(MainActivity main) {
        // `getNextStartedActivity` removes the intent it returns. The tests peek first to keep the
        // intent for `shown`, and the later null check relies on this removal.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchMatchActivity.class.getName(), intent.getComponent().getClassName());
        return types(rowsSent(intent));
    }

    /** The texts of the list once laid out. */
    private static List<String> shown(Intent intent) {
        Activity list = start(SearchMatchActivity.class, intent);
        idle(500);
        // Gathers every text under the decor view, so titles and row labels can be checked
        // together.
        return texts(list.getWindow().getDecorView());
    }

    @Test
    public void findsTheRugbyMatchesWithinOneKilometreFromThreeHoursAgoToInOneHour() throws Exception {
        MainActivity main = home("rugby");
        // Only the matches at -2 h and +30 min fall within the three-hours-ago to one-hour-ahead
        // window at the 1 km stadium. The -4 h and +2 h matches and the one 4.3 km away are left
        // out, which gives the "2 matchs" title.
        String twoHoursAgo = match("rc-villeneuve", "stade-rochefeuillois", "stade-des-chenes", -2 * HOUR);
        String inHalfAnHour = match("rc-villeneuve", "stade-rochefeuillois", "stade-des-chenes", 30 * MINUTE);
        match("rc-villeneuve", "stade-rochefeuillois", "stade-des-chenes", -4 * HOUR);
        match("rc-villeneuve", "stade-rochefeuillois", "stade-des-chenes", 2 * HOUR);
        match("rc-villeneuve", "stade-rochefeuillois", "stade-st-aubin", 0); // 4.3 km away
        grant(LOCATION);
        find(main);
        // Before any fix arrives, the finder shows its searching text.
        assertEquals("Recherche de matchs à proximité...", ((TextView) main.findViewById(R.id.textMatchFinder)).getText().toString());
        fix(47.4283, 0.6571);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // The rows are compared as opaque "type:id" strings in order, with the match two hours ago
        // listed before the one in half an hour.
        assertEquals(List.of("5:-1", "3:2", "0:" + twoHoursAgo, "0:" + inHalfAnHour, "4:-1"), opened(main));

        List<String> texts = shown(intent);
        assertTrue(texts.contains("2 matchs de rugby amateur trouvés\nautour de toi à cette heure-ci :"));
        assertTrue(texts.containsAll(List.of("RC Villeneuve", "Stade Rochefeuillois", "Stade des Chênes")));
        // the 10 s fallback is cancelled by the fix: no second list
        idle(11000);
        // 11 s passes the 10 s fallback, and a null here means nothing else was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRefusedLocationAndNoMatchAroundOpenTheirRows() {
        MainActivity main = home("rugby");
        find(main);
        answer(main, false);
        // Refusing the prompt still opens the list, with rows of its own and no search.
        assertEquals(List.of("9:-1", "7:-1"), opened(main));

        grant(LOCATION);
        find(main);
        fix(47.30, 0.55);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // At this fix no match is nearby, so the rows differ from the first test and the list
        // shows the empty text and the add-match row.
        assertEquals(List.of("5:-1", "11:-1", "7:-1"), opened(main));
        assertTrue(shown(intent).containsAll(List.of(
                "Aucun match de rugby amateur\nautour de toi à cette heure-ci...", "Ajoute ton match pour le filmer")));
    }

    /** A match saved by the confirmation screens, started that long ago. */
    private static void saved(long ago) {
        Match m = new Match();
        m.setId("m-saved");
        m.setClub1("RC Villeneuve");
        m.setClub2("Stade Rochefeuillois");
        m.setSportId("rugby");
        // The date is written in the default time zone, so with `ago` set to 1 h 55 min it reads 1
        // h 55 min before now.
        m.setDate(new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() - ago)));
        AppSharedPreference.saveMatch(context(), m);
    }

    private static Dialog popup(MainActivity main) {
        click(main, R.id.match_finder_center);
        // With a recent saved match, the finder's click shows this dialog in place of the search.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void assertCameraFor(MainActivity main, String matchId) {
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(ContinuousCameraMatchActivity.class.getName(), camera.getComponent().getClassName());
        // The camera gets the saved match as the serializable "match" extra, and the home activity
        // finishes behind it.
        assertEquals(matchId, ((Match) camera.getSerializableExtra("match")).getId());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aMatchSavedLessThanTwoHoursAgoIsResumedWhenTheCountdownEnds() {
        MainActivity main = home("rugby");
        grant(CAMERA);
        saved(HOUR + 55 * MINUTE);
        Dialog d = popup(main);
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(List.of("RC Villeneuve", "Stade Rochefeuillois")));
        // After 2.5 s the donut is partway (strictly between 10 and 90) and no activity has
        // started yet. By 6.5 s in all, the camera has started.
        idle(2500);
        int progress = ((DonutProgress) d.findViewById(R.id.donut_progress)).getProgress();
        assertTrue(progress + "", progress > 10 && progress < 90);
        assertNull(shadowOf(main).peekNextStartedActivity());
        idle(4000);
        assertCameraFor(main, "m-saved");
    }

    @Test
    public void continueResumesAtOnce() {
        MainActivity main = home("rugby");
        grant(CAMERA);
        saved(10 * MINUTE);
        popup(main).findViewById(R.id.continueMatch).performClick();
        assertCameraFor(main, "m-saved");
    }

    @Test
    public void newMatchForgetsTheSavedMatchAndSearches() {
        MainActivity main = home("rugby");
        grant(CAMERA);
        grant(LOCATION);
        saved(10 * MINUTE);
        Dialog d = popup(main);
        // `newMatch` closes the popup, clears the stored match and runs the location search, which
        // gives the same no-match rows as the earlier test at this fix.
        d.findViewById(R.id.newMatch).performClick();
        idle(1500);
        assertFalse(d.isShowing());
        assertNull(AppSharedPreference.getMatch(main));
        fix(47.30, 0.55);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(List.of("5:-1", "11:-1", "7:-1"), opened(main));
    }

    @Test
    public void aMatchSavedTwoHoursAgoIsNoLongerOffered() {
        MainActivity main = home("rugby");
        grant(CAMERA);
        grant(LOCATION);
        // 2 h 1 min is just past the two-hour limit, so no popup shows (null or hidden) and the
        // finder goes straight to searching.
        saved(2 * HOUR + MINUTE);
        find(main);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d == null || !d.isShowing());
        assertEquals("Recherche de matchs à proximité...", ((TextView) main.findViewById(R.id.textMatchFinder)).getText().toString());
    }
}
