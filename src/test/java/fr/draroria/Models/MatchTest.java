/*
 * Creates matches with Match.addMatch, placed at the first place found near the Saint-Aubin
 * coordinates, then queries them back by club, time window, sort order, sport and distance. A
 * second test lists the match that has VideoTest's clips as one summary for its author and checks
 * the author's match count. date() writes server timestamps relative to now, and each helper
 * blocks on a check of the slot its callback fills.
 */
package fr.draroria.Models;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import fr.draroria.AppTest;

import static fr.draroria.Models.VideoTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatchTest extends AppTest {
    /**
     * The long literal keeps products such as -72 * HOUR in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /** A server date, offset from now. */
    static String date(long offset) {
        // T and Z are literal characters, so the zone must be set to UTC for Z to be accurate. For
        // example, date(-3 * HOUR) at 12:00 UTC gives a time of 09:00:00Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * US Saint-Aubin - FC Val de Brenne as AddMatchActivity creates it, at the place Match.addMatch picks for a
     * phone in the Saint-Aubin stadium.
     */
    static String addMatch(String date) throws Exception {
        Object[] r = new Object[1];
        // Places within 1 km of the given point; the first result's id becomes placeID, and an
        // error puts its message there instead.
        Place.getPlaces(json("latitude", 47.3941, "longitude", 0.6848, "maxDistanceKm", 1), new Place.getPlacesListener() {
            public void onResponse(ArrayList<Place> places) { r[0] = places.get(0).getPlaceId(); }
            public void onError(String error) { r[0] = error; }
        });
        waitFor(() -> r[0] != null);
        JSONObject params = json("club1ID", "us-st-aubin", "club2ID", "fc-val-brenne", "date", date, "placeID", r[0]);
        // Cleared so the wait below is for addMatch's callback rather than the place id still in
        // the slot.
        r[0] = null;
        Match.addMatch(params, context(), true, new Match.addtMatchListener() {
            public void onResponse(String id) { r[0] = id; }
            public void onError() { r[0] = "error"; }
        });
        waitFor(() -> r[0] != null);
        return (String) r[0];
    }

    private static List<Match> matches(Object... kv) throws Exception {
        List<Match> r = new ArrayList<>();
        boolean[] done = new boolean[1];
        Match.getMatches(json(kv), new Match.getMatchesListener() {
            public void onResponse(ArrayList<Match> list) { r.addAll(list); done[0] = true; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitFor(() -> done[0]);
        return r;
    }

    private static List<String> ids(List<Match> list) {
        List<String> ids = new ArrayList<>();
        for (Match m : list) ids.add(m.getId());
        return ids;
    }

    @Test
    public void matchesAreFoundByClubTimeWindowAndPlace() throws Exception {
        signIn();
        // One match now and one two days earlier, both for the same two clubs.
        String now = addMatch(date(0)), old = addMatch(date(-48 * HOUR));
        JSONArray asc = new JSONArray(List.of("date:asc"));
        // The window runs from 3 h before to 1 h after now. It takes in the new match but not the
        // one from 48 h ago, and pageSize 300 keeps other matches from pushing it off the page.
        List<Match> window = matches("clubID", "fc-val-brenne", "sortBy", asc, "startDate", date(-3 * HOUR),
                "endDate", date(HOUR), "pageSize", 300, "sportID", "football");
        assertTrue(ids(window).contains(now));
        assertFalse(ids(window).contains(old));
        Match m = window.get(ids(window).indexOf(now));
        assertEquals("Stade municipal de Saint-Aubin-des-Prés", m.getLocation());
        assertEquals("47.3941", m.getLatitude());
        assertEquals("FC Val de Brenne", m.getClub2());
        // A 72 h window holds both matches, and date:asc puts the older one first.
        List<String> days = ids(matches("clubID", "us-st-aubin", "sortBy", asc, "startDate", date(-72 * HOUR),
                "endDate", date(HOUR), "pageSize", 300));
        assertTrue(days.indexOf(old) >= 0 && days.indexOf(old) < days.indexOf(now));
        // A club that plays in neither match does not get it.
        assertFalse(ids(matches("clubID", "olympique-courvilliers", "startDate", date(-3 * HOUR), "pageSize", 300)).contains(now));
        // the Pontarlieu gymnasium is 3.6 km from the stadium
        assertFalse(ids(matches("latitude", 47.3619, "longitude", 0.6923, "maxDistanceKm", 1, "startDate", date(-3 * HOUR),
                "pageSize", 300)).contains(now));
        assertTrue(ids(matches("latitude", 47.3619, "longitude", 0.6923, "maxDistanceKm", 10, "startDate", date(-3 * HOUR),
                "pageSize", 300)).contains(now));
    }

    @Test
    public void aMatchWithClipsIsListedWithItsSummaryForItsAuthor() throws Exception {
        // VideoTest.clips() provides the match id and author checked below.
        VideoTest.clips();
        List<Video> list = new ArrayList<>();
        boolean[] done = new boolean[1];
        Match.getMatchesWithVideos(context(), json("hasVideos", true, "hasVideosFrom", VideoTest.author), new Match.getMatchesWithVideosListener() {
            public void onResponse(ArrayList<Video> videos) { list.addAll(videos); done[0] = true; }
            public void onError(String msg) { throw new AssertionError(msg); }
        });
        waitFor(() -> done[0]);
        // Two clips of one match come back as a single summary whose count and duration are
        // strings.
        assertEquals(1, list.size());
        Video summary = list.get(0);
        assertEquals(VideoTest.matchId, summary.getMatch_id());
        assertEquals("2", summary.getVideoCount());
        assertTrue(summary.getMatchAuthors().contains(VideoTest.author));
        assertTrue(summary.getUri().toString().endsWith("summary.m3u8"));
        assertEquals("4000", summary.getVideoDurationMillis());
        String[] count = new String[1];
        User.getMatchesCount(json("hasVideos", true, "hasVideosFrom", VideoTest.author), new User.getMatchesCountUserListener() {
            public void onResponse(String n) { count[0] = n; }
            public void onError() { count[0] = "error"; }
        });
        waitFor(() -> count[0] != null);
        // The count agrees with the single summary listed above.
        assertEquals("1", count[0]);
    }
}
