/*
 * Loads the sports from the server, then checks that lookups by sport id give names, point names
 * and icon URLs, and checks the fallbacks for an id the server does not know.
 */
package fr.draroria.Models;

import org.junit.Test;

import fr.draroria.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SportTest extends AppTest {

    @Test
    public void theServersSportsGiveNamesPointsAndIcons() {
        // The one-slot array lets the anonymous listener hand back "ok" or the error text to the
        // waiting test.
        String[] r = new String[1];
        Sport.getSports(new Sport.getSportsListener() {
            public void onResponse() { r[0] = "ok"; }
            public void onError(String err) { r[0] = err; }
        });
        waitFor(() -> r[0] != null);
        assertEquals("ok", r[0]);
        assertEquals("Handball", Sport.getSportNameWithSportId("handball", context()));
        assertEquals("But", Sport.getPointNameWithSportId("football", context()));
        assertEquals("Panier", Sport.getPointNameWithSportId("basketball", context()));
        assertEquals("Essai", Sport.getPointNameWithSportId("rugby", context()));
        assertEquals("Smash", Sport.getPointNameWithSportId("volley", context()));
        assertTrue(Sport.getSportIconUriWithSportId("rugby", context()).endsWith("/img/sport-rugby.png"));
        // an unknown sport falls back
        assertEquals("Football", Sport.getSportNameWithSportId("curling", context()));
        assertEquals("Point", Sport.getPointNameWithSportId("curling", context()));
        assertNull(Sport.getSportIconUriWithSportId("curling", context()));
    }
}
