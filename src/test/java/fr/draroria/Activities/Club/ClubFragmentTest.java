/*
 * Drives the club page end to end against the test server and checks every figure it shows against
 * what the server answers for the same query. The first test opens a club found by search and
 * walks through its header counts, the paged match and trend lists, a refresh, opening clips in
 * the player, and following then unfollowing. The second test follows a club on the club page,
 * unfollows it from the Account tab, then follows it again on the club page, checking the server's
 * list and the stored list after each step. The helpers reduce follow lists to club ids, page a
 * list to its end, and trigger a pull-to-refresh without a gesture.
 */
package fr.draroria.Activities.Club;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.SearchVideosAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClubFragmentTest extends PageTest {
    /**
     * The Matchs tab's filter, used both for the expected count in the header and as the total the
     * list must reach when scrolled to its end, so both checks use the same query.
     */
    private static final String MATCHES = "/matches?hasVideos=true&clubID=vb-st-aubin";
    /**
     * The trends filter limits the types to wow, point and fail, unlike the header's video count
     * query, which has no type filter.
     */
    private static final String TRENDS = "/videos?freemode=false&types=wow,point,fail&clubID=vb-st-aubin";

    @Test
    public void clubPageFromASearchedClub() throws Exception {
        String pseudo = signIn();
        // Eleven clips on eleven new matches, one more than the 10 rows the first page is checked
        // to hold, so reaching the end needs a second page.
        for (int i = 0; i < 11; i++) {
            uploadClip(pseudo, addMatch("vb-st-aubin", "courvilliers-volley"), "point");
        }
        MainActivity main = (MainActivity) main("Volley");
        View videos = openClub(main, "VB Saint", "VB SAINT-AUBIN", "VB Saint-Aubin");
        // The header counts fill in after their requests return, so comparing before this wait
        // would read empty text.
        settle(() -> find(videos, "Club - Volley") != null && !text(videos, R.id.numberMatches).isEmpty()
                && !text(videos, R.id.numberVideos).isEmpty());
        assertEquals("VB Saint-Aubin", text(videos, R.id.club_name));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
        assertEquals(get(MATCHES).getString("totalItems"), text(videos, R.id.numberMatches));
        assertEquals(get("/videos?freemode=false&clubID=vb-st-aubin").getString("totalItems"), text(videos, R.id.numberVideos));

        RecyclerView matches = list(videos);
        // Checked before any scrolling, so this is the size of the first page alone.
        assertEquals(10, matches.getAdapter().getItemCount());
        scrollToEnd(matches, get(MATCHES).getInt("totalItems"));
        for (String row : rowTexts(matches)) {
            assertTrue(row, row.contains("VB Saint-Aubin"));
        }

        // This match is created after the list was loaded, so only the refresh below can bring it
        // in, at the top as the newest.
        String newest = addMatch("vb-st-aubin", "courvilliers-volley");
        uploadClip(pseudo, newest, "wow");
        refresh(videos);
        // The refresh reloads from the first page, so the list holds 10 rows again and not
        // everything scrolled through before.
        assertEquals(10, matches.getAdapter().getItemCount());
        row(matches, 0).performClick();
        idle(2000);
        // Row 0 opening the new match shows that the reload put it first.
        assertEquals(newest, main.getCurrentVideo().getMatch_id());

        tap(videos, "TENDANCES");
        RecyclerView trends = list(videos);
        assertEquals(10, trends.getAdapter().getItemCount());
        scrollToEnd(trends, get(TRENDS).getInt("totalItems"));
        // The item is read before the click so its node id can be compared with what the player
        // ends up showing.
        Video last = (Video) ((SearchVideosAdapter) trends.getAdapter()).getItem(trends.getAdapter().getItemCount() - 1);
        row(trends, trends.getAdapter().getItemCount() - 1).performClick();
        idle(2000);
        assertEquals(last.getNode_id(), main.getCurrentVideo().getNode_id());

        tap(videos, "Suivre");
        // The follow layout becoming clickable again is taken as the end of the follow request, so
        // the button label and the server count are read only after it.
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Abonné", button(videos));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
        tap(videos, "Abonné");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(videos));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
    }

    @Test
    public void followStateIsTheServersOnEveryScreen() throws Exception {
        String pseudo = signIn();
        MainActivity main = (MainActivity) main("Handball");
        View videos = openClub(main, "HBC", "HBC PONTARLIEU", "HBC Pontarlieu");
        // The club starts unfollowed for this new user, so the first tap follows it.
        settle(() -> button(videos).equals("Suivre"));
        tap(videos, "Suivre");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        // The server and the stored preference must agree, each holding exactly this one club.
        assertEquals("[\"hbc-pontarlieu\"]", clubs(get("/users/" + pseudo + "/details").getJSONArray("follow_clubs")));
        assertEquals("[\"hbc-pontarlieu\"]", clubs(new JSONArray(AppSharedPreference.retreiveFollowClub(main))));

        // the Account tab lists it from what is stored, and unfollows it there
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "ABONNEMENTS");
        View club = row(list(account), "HBC Pontarlieu");
        // The Account tab's row shows the same follower count the server gives for the club.
        assertEquals(get("/clubs/hbc-pontarlieu").getString("nbFollowers"), text(club, R.id.numberFollower));
        tap(club, "Abonné");
        settle(() -> club.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(club));
        assertEquals("[]", clubs(get("/users/" + pseudo + "/details").getJSONArray("follow_clubs")));
        assertEquals("[]", clubs(new JSONArray(AppSharedPreference.retreiveFollowClub(main))));

        // back on the club page: its button follows again
        tap(main.getWindow().getDecorView(), "Vidéos");
        // The club page has to catch up with the unfollow done in the Account tab, with its button
        // back to Suivre and its count back to the server's, before it is tapped again.
        settle(() -> button(videos).equals("Suivre")
                && text(videos, R.id.numberFollower).equals(get("/clubs/hbc-pontarlieu").optString("nbFollowers")));
        tap(videos, "Suivre");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("[\"hbc-pontarlieu\"]", clubs(get("/users/" + pseudo + "/details").getJSONArray("follow_clubs")));
    }

    /**
     * Maps follow objects to a JSON array of their idClub strings, so a whole list compares as one
     * string, for example a single object with idClub hbc-pontarlieu gives ["hbc-pontarlieu"] and
     * an empty list gives "[]".
     */
    private static String clubs(JSONArray follows) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < follows.length(); i++) {
            ids.put(follows.getJSONObject(i).getString("idClub"));
        }
        return ids.toString();
    }

    /** Scrolls down page after page until the list holds all the server has, its loading row gone. */
    private static void scrollToEnd(RecyclerView list, int total) {
        SearchVideosAdapter adapter = (SearchVideosAdapter) list.getAdapter();
        settle(() -> {
            // Asking for the last row on every pass scrolls to it, which is what makes the list
            // load its next page. The wait ends only when the count equals the server's total and
            // the last item is not of type 1, the loading row of the comment above.
            row(list, adapter.getItemCount() - 1);
            return adapter.getItemCount() == total && ((Video) adapter.getItem(total - 1)).getType() != 1;
        });
    }

    /** Pulls the list of the tab shown down, as a finger would, and waits for it to reload. */
    private static void refresh(View root) throws Exception {
        // The swipe layout is looked up inside the page the view pager currently shows, so the
        // refresh applies to the visible tab.
        SwipeRefreshLayout swipe = page(root, R.id.ac_viewpager).findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) only shows the spinner and never calls the listener, so the listener
        // is read from its private field and called directly, as a finger's pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The wait ends once the listener's reload has turned the spinner off.
        settle(() -> !swipe.isRefreshing());
    }
}
