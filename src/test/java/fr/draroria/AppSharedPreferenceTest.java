/*
 * Checks that the match saved in the app's shared preferences reads back with its fields and that
 * saving null removes it.
 */
package fr.draroria;

import org.junit.Test;

import fr.draroria.Models.Match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AppSharedPreferenceTest extends AppTest {

    @Test
    public void theMatchInProgressIsKeptUntilCleared() {
        // Starts empty because each test runs on a fresh application.
        assertNull(AppSharedPreference.getMatch(context()));
        // as AddMatchActivity saves it for HomeFragment's resume dialog
        Match match = new Match();
        match.setId("m42");
        match.setClub1("US Saint-Aubin");
        match.setClub2("FC Val de Brenne");
        match.setDate("2024-05-01-18:30:00");
        match.setSportId("football");
        AppSharedPreference.saveMatch(context(), match);
        Match kept = AppSharedPreference.getMatch(context());
        assertEquals("m42", kept.getId());
        assertEquals("FC Val de Brenne", kept.getClub2());
        assertEquals("2024-05-01-18:30:00", kept.getDate());
        assertEquals("football", kept.getSportId());
        // a sport change clears it so
        AppSharedPreference.saveMatch(context(), null);
        assertNull(AppSharedPreference.getMatch(context()));
    }
}
