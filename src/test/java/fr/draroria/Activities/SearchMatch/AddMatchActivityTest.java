/*
 * Drives the add-a-match screen against the test server. addScreen opens it from a fixed list row,
 * pick fills each club card through the autocomplete, suggestions waits for the suggested matches,
 * and film confirms and returns the intent the screen starts. Each test then reads the created
 * match back with server and checks its clubs, place, competition and date. The spinner property
 * is set before each test and cleared after it. created calls Match.addMatch directly, to check
 * which place the phone's position and permission give a new match.
 */
package fr.draroria.Activities.SearchMatch;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.CustomSearchView;
import fr.draroria.Models.Match;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddMatchActivityTest extends MatchTestBase {

    /**
     * The platform's spinner: a new selection reaches the listener once, after layout (Robolectric's calls it at
     * once on every setSelection, so the screen's listener, which selects again, would never end).
     */
    @Before
    public void platformSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void robolectricSpinner() {
        // Cleared after each test so that tests run later in the same JVM get Robolectric's
        // default spinner again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The add screen, reached by the "add a match" row of the list without location. */
    private static AddMatchActivity addScreen() {
        // searchScreen(9, 7) builds two fixed rows, so adapter position 1 is the second row, the
        // one of type 7, whose buttonSearch is clicked.
        SearchMatchActivity list = searchScreen(9, 7);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.buttonSearch).performClick();
        // The cast throws ClassCastException if the click started any screen other than
        // AddMatchActivity.
        AddMatchActivity add = (AddMatchActivity) next(list);
        // Returns only once the tournament switch takes clicks, the point the tests treat as the
        // screen being ready.
        await(() -> add.findViewById(R.id.switch_tournoi).isClickable());
        return add;
    }

    /** Types the start of a club's name in the card's search and picks the suggestion. */
    private static void pick(AddMatchActivity add, int card, String typed, String suggestion) {
        // The card is clicked before typing because both cards use the same searchView id, so this
        // click is what ties the query to one card.
        click(add, card);
        ((CustomSearchView) add.findViewById(R.id.searchView)).setQuery(typed, false);
        RecyclerView found = add.findViewById(R.id.autocompleteList);
        // A row must equal the suggestion exactly, as rows joins its texts with spaces: "HBC
        // PONTARLIEU" matches only a row showing that text alone.
        await(() -> rows(found).contains(suggestion));
        // rows walks the children in order, so its index is also the child index getChildAt needs.
        found.getChildAt(rows(found).indexOf(suggestion)).performClick();
        // the matches of the chosen clubs arrive
        await(() -> add.findViewById(R.id.progressBarRecyclerView).getVisibility() == View.GONE);
    }

    /**
     * Waits until the adapter holds at least rows items, then idles 500 ms so the children are
     * laid out before rows reads them; the adapter count can be reached before the views exist.
     */
    private static RecyclerView suggestions(AddMatchActivity add, int rows) {
        RecyclerView list = add.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() >= rows);
        idle(500);
        return list;
    }

    /** "Ajouter le match", then "Filmer" in the confirmation; returns the started screen once the match exists. */
    private static Intent film(AddMatchActivity add) {
        click(add, R.id.buttonAddMatch);
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirmation names the two picked clubs and warns that the videos are public.
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(List.of("HBC Pontarlieu - EH Rochefeuille",
                "Les vidéos que tu captures sont visibles par tout le monde")));
        // After Filmer the dialog stays open with its loading text; peekNextStartedActivity polls
        // without consuming the intent, then getNextStartedActivity takes it.
        tap(d.getWindow().getDecorView(), "Filmer");
        assertTrue(texts(d.getWindow().getDecorView()).contains("Chargement du match..."));
        await(() -> shadowOf(add).peekNextStartedActivity() != null);
        return shadowOf(add).getNextStartedActivity();
    }

    @Test
    public void aMatchOfTheTwoChosenClubsIsCreatedAtTheNearestPlaceAndFilmed() throws Exception {
        main("handball");
        // An existing match of the same clubs that started 30 minutes ago; the checks after film
        // show the screen still creates a new one.
        String existing = match("hbc-pontarlieu", "eh-rochefeuille", "gymnase-pontarlieu", -30 * MINUTE);
        grant(LOCATION);
        grant(CAMERA);
        // Clearing the first-time flag sends film straight to the camera; the tournament test
        // keeps the flag and gets the tutorial instead.
        AppSharedPreference.setFirstTimeCamera(context(), false);
        // 47.3664 − 47.3619 = 0.0045° of latitude, about 500 m, inside the one-kilometre range
        // tested at the end.
        fix(47.3664, 0.6923); // 500 m north of the Pontarlieu gymnasium
        AddMatchActivity add = addScreen();
        pick(add, R.id.clubLayout, "Pontar", "HBC PONTARLIEU");
        pick(add, R.id.clubLayout2, "Rochef", "EH ROCHEFEUILLE");
        RecyclerView list = suggestions(add, 3);
        assertTrue(rows(list).toString(), rows(list).get(0).startsWith("Suggestion"));
        assertTrue(rows(list).stream().anyMatch(r -> r.contains("Gymnase des Tilleuls de Pontarlieu")));

        Intent camera = film(add);
        assertEquals(ContinuousCameraMatchActivity.class.getName(), camera.getComponent().getClassName());
        Match saved = (Match) camera.getSerializableExtra("match");
        assertEquals(saved.getId(), AppSharedPreference.getMatch(context()).getId());
        assertFalse(saved.getId().equals(existing));
        JSONObject created = server("/matches/" + saved.getId());
        assertEquals("hbc-pontarlieu", created.getString("club1ID"));
        assertEquals("eh-rochefeuille", created.getString("club2ID"));
        // The place comes from the phone's fix, and competitionID stays null because the
        // tournament switch was never used.
        assertEquals("gymnase-pontarlieu", created.getString("placeID"));
        assertTrue(created.isNull("competitionID"));
        // The match is dated at creation, so its date must lie within 60 s of now in either
        // direction.
        assertTrue(Duration.between(Instant.parse(created.getString("date")), Instant.now()).abs().getSeconds() < 60);
    }

    @Test
    public void aRefusedCameraClosesTheLoadingDialog() throws Exception {
        main("handball");
        AppSharedPreference.setFirstTimeCamera(context(), false);
        AddMatchActivity add = addScreen();
        pick(add, R.id.clubLayout, "Pontar", "HBC PONTARLIEU");
        pick(add, R.id.clubLayout2, "Rochef", "EH ROCHEFEUILLE");
        click(add, R.id.buttonAddMatch);
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d.getWindow().getDecorView(), "Filmer");
        await(() -> shadowOf(add).getLastRequestedPermission() != null);
        // false fills every result with PERMISSION_DENIED before the activity's
        // onRequestPermissionsResult runs.
        answer(add, false);
        assertFalse(d.isShowing());
        assertEquals("Permissions manquantes, vérifiez vos paramètres", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTournamentMatchTakesTheChosenTournamentAndItsSuggestions() throws Exception {
        main("handball");
        // Two matches of the same clubs in different competitions, with no place. With the
        // tournament chosen the list must hold exactly 3 rows, the second naming the tournament.
        String inTournament = match("hbc-pontarlieu", "eh-rochefeuille", null, -MINUTE, "tournoi-hand-rochefeuille");
        match("hbc-pontarlieu", "eh-rochefeuille", null, -MINUTE, "prenationale-hand");
        grant(CAMERA);
        // Waits for the sport's tutorial video. The first-time flag is left set, so film leads to
        // TutorialCameraActivity.
        tutorial("handball");
        AddMatchActivity add = addScreen();
        pick(add, R.id.clubLayout, "Pontar", "HBC PONTARLIEU");
        pick(add, R.id.clubLayout2, "Rochef", "EH ROCHEFEUILLE");
        SwitchCompat tournament = add.findViewById(R.id.switch_tournoi);
        tournament.performClick();
        // With the switch on and no competition chosen yet, the add button is not activated.
        assertFalse(add.findViewById(R.id.buttonAddMatch).isActivated());
        Spinner spinner = add.findViewById(R.id.spinnerCompetition);
        spinner.setSelection(indexOf(spinner, "Tournoi d'été de Rochefeuille"));
        // With the real spinner, the selection reaches the listener only after layout, which these
        // 100 ms let run.
        idle(100);
        assertTrue(add.findViewById(R.id.buttonAddMatch).isActivated());
        RecyclerView list = suggestions(add, 3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(1).contains("Tournoi d'été de Rochefeuille"));

        Intent tutorial = film(add);
        assertEquals(TutorialCameraActivity.class.getName(), tutorial.getComponent().getClassName());
        String id = ((Match) tutorial.getSerializableExtra("match")).getId();
        assertFalse(id.equals(inTournament));
        JSONObject created = server("/matches/" + id);
        assertEquals("tournoi-hand-rochefeuille", created.getString("competitionID"));
        // the add screen creates a tournament's match without the phone's place (Match.addMatch's third argument)
        assertTrue(created.isNull("placeID"));
    }

    /**
     * Compares each adapter item with equals and returns the first match; if no item equals the
     * name, for example a misspelled tournament, it returns -1.
     */
    private static int indexOf(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aMatchTakesNoPlaceBeyondOneKilometreNorWithoutLocation() throws Exception {
        main("handball");
        grant(LOCATION);
        // 47.3754 − 47.3619 = 0.0135° of latitude, about 1.5 km, beyond the one-kilometre range,
        // so no place is set.
        fix(47.3754, 0.6923); // 1.5 km from the Pontarlieu gymnasium, farther from the others
        assertTrue(created(false).isNull("placeID"));
        // 47.3619 is the Pontarlieu gymnasium's latitude as the map test marks it, so the match
        // takes that place.
        fix(47.3619, 0.6923);
        assertEquals("gymnase-pontarlieu", created(false).getString("placeID"));
        // With the permission denied, even a fresh fix gives no place.
        deny(LOCATION);
        assertTrue(created(false).isNull("placeID"));
        grant(LOCATION);
        // Permission is granted again, but noLocation true still leaves the place unset.
        assertTrue(created(true).isNull("placeID"));
    }

    /** A match added as the add screen adds it, with or without the phone's location allowed. */
    private static JSONObject created(boolean noLocation) throws Exception {
        // No placeID is passed, so any place must come from addMatch's own location lookup;
        // date(0) is now.
        JSONObject params = new JSONObject().put("club1ID", "hbc-pontarlieu").put("club2ID", "eh-rochefeuille").put("date", date(0));
        // A one-element array, because the anonymous listener cannot assign a captured local,
        // which Java requires to be effectively final.
        String[] id = new String[1];
        Match.addMatch(params, context(), noLocation, new Match.addtMatchListener() {
            public void onResponse(String matchId) { id[0] = matchId; }
            // onError stores a non-null marker so the wait below still ends.
            public void onError() { id[0] = "error"; }
        });
        await(() -> id[0] != null);
        return server("/matches/" + id[0]);
    }
}
