/*
 * Exercises Club's server calls, which return through listeners. names() searches with JSON
 * key/value pairs and collects club names, followers() reads a club's follower count, and follow()
 * toggles following and records the two callbacks it gets. The tests cover name matching, sport
 * filtering, ordering and paging. They also check that a follow followed by an unfollow restores
 * both the count and the stored list.
 */
package fr.draroria.Models;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;

import static fr.draroria.Models.VideoTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClubTest extends AppTest {

    private static List<String> names(Object... kv) throws Exception {
        List<String> r = new ArrayList<>();
        // The flag lives in a one-element array so the anonymous listener can set it; waitFor is
        // given a check on it.
        boolean[] done = new boolean[1];
        Club.getClubsName(json(kv), new Club.getClubsNameListener() {
            // A search error throws from inside the callback, so done is never set.
            public void onError(String error) { throw new AssertionError(error); }
            public void onResponse(ArrayList<Club> clubs) {
                for (Club c : clubs) r.add(c.getClubName());
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return r;
    }

    private static int followers(String id) {
        Object[] r = new Object[1];
        Club.getClub(id, new Club.getClubListener() {
            public void onError(String error) { r[0] = error; }
            // The count arrives as a string; an error leaves a String in r[0], so the Integer cast
            // below fails the test.
            public void onResponse(Club club) { r[0] = Integer.parseInt(club.getNbFollowers()); }
        });
        waitFor(() -> r[0] != null);
        return (Integer) r[0];
    }

    private static List<String> follow(String id) {
        List<String> events = new ArrayList<>();
        Club.followClub(context(), id, new Club.followClubListener() {
            public void goFollow() { events.add("follow"); }
            public void followOnResponse() { events.add("followed"); }
            public void goUnfollow() { events.add("unfollow"); }
            public void unfollowOnResponse() { events.add("unfollowed"); }
            public void onError() { events.add("error"); }
        });
        // Every toggle produces two events: the go step followed by its response, or by "error".
        waitFor(() -> events.size() == 2);
        return events;
    }

    @Test
    public void clubsAreSearchedByNameAndSportAndPaged() throws Exception {
        // accents and spaces travel in the query; aliases are shown
        assertEquals(List.of("US Saint-Aubin", "VB Saint-Aubin"), names("name", "Saint-Aubin-des-Prés"));
        assertEquals(List.of("VB Saint-Aubin"), names("name", "saint-aubin", "sportID", "volley"));
        // names starting with the text come first
        assertEquals(List.of("Courvilliers Volley", "Olympique de Courvilliers"), names("name", "courvilliers"));
        // Default paging, limited to three clubs.
        List<String> all = names("sportID", "football", "pageSize", 3);
        assertEquals(3, all.size());
        // Page 1 follows the first three clubs and holds a single club, which must differ from
        // those on page 0.
        List<String> next = names("sportID", "football", "pageSize", 3, "page", 1);
        assertEquals(1, next.size());
        assertTrue(!all.contains(next.get(0)));
    }

    @Test
    public void followingAClubChangesItsFollowersAndTheStoredList() {
        signIn();
        int before = followers("rc-villeneuve");
        assertEquals(List.of("follow", "followed"), follow("rc-villeneuve"));
        assertEquals(before + 1, followers("rc-villeneuve"));
        // The stored follow list is JSON text with an idClub entry; ending at "[]" after the
        // unfollow shows no other club was stored.
        assertTrue(AppSharedPreference.retreiveFollowClub(context()).contains("\"idClub\":\"rc-villeneuve\""));
        assertEquals(List.of("unfollow", "unfollowed"), follow("rc-villeneuve"));
        assertEquals(before, followers("rc-villeneuve"));
        assertEquals("[]", AppSharedPreference.retreiveFollowClub(context()));
    }
}
