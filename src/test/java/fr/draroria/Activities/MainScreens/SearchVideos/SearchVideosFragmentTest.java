/*
 * Checks the Videos tab against a live server. Expected rows are built by reading the same
 * endpoints directly through `get`, then compared with the adapter's rows. `videos` opens the tab
 * and waits for the list, `items` turns rows into "type:id" strings, `ids` builds the same strings
 * from server JSON, and `open` plays a row in the drag player. The tests cover the default list
 * with "view more", playback, back and pull to refresh, then club search with its back history,
 * then paging of matches.
 */
package fr.draroria.Activities.MainScreens.SearchVideos;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.MainActivityTest;
import fr.draroria.Adapters.SearchVideosAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.CustomSearchView;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchVideosFragmentTest extends PageTest {
    /**
     * This is the query the app's popular-video requests are expected to use. The test reuses it
     * so the server returns the same list the app shows.
     */
    private static final String POPULAR = "sortBy=popularity:desc&freemode=false&sportID=football&types=wow,point,fail";
    private static final String MATCHES = "/matches?hasVideos=true&sortBy=date:desc&sportID=football";

    /** The Videos tab's list once it is built. */
    private static RecyclerView videos(MainActivity main) {
        // its coach mark seen (MainActivityTest shows it)
        AppSharedPreference.setFirstTimeTv(main, false);
        // The list is looked up before the tab click, so `settle` watches the same view instance
        // that the tab then fills.
        View tab = MainActivityTest.tab(main, 1).getView();
        RecyclerView list = tab.findViewById(R.id.my_recycler_view);
        click(main, R.id.nav_videos);
        settle(() -> list.getAdapter() != null && tab.findViewById(R.id.progressBarRecyclerView).getVisibility() == View.GONE);
        return list;
    }

    /** Each row as its type, and the id of the video or match it shows. */
    private static List<String> items(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        SearchVideosAdapter adapter = (SearchVideosAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Video v = (Video) adapter.getItem(i);
            // Type 0 rows carry a video node id and type 3 rows a match id. Any other type gets an
            // empty id, so a video gives "0:abc", a match "3:xyz" and other rows "5:".
            rows.add(v.getType() + ":" + (v.getType() == 0 ? v.getNode_id() : v.getType() == 3 ? v.getMatch_id() : ""));
        }
        return rows;
    }

    /** The ids of a server list, read without the app. */
    private static List<String> ids(String prefix, String path) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray items = get(path).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // The prefix makes server ids line up with `items`, for example "3:" plus a match id.
            ids.add(prefix + items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static void open(MainActivity main, RecyclerView list, int position) {
        // A view holder exists only for laid-out rows, so the row is scrolled into place and given
        // 100 ms before `findViewHolderForAdapterPosition` can return non-null.
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Waits until the player is maximized and its bottom fragment's progress bar is gone,
        // meaning the video has loaded.
        settle(() -> main.isVideoDragViewMaximized() && main.bottomFragmentVideo.getView() != null
                && main.bottomFragmentVideo.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void theVideosTabListsTheTopVideosThenTheLatestMatchesAndPlaysThem() throws Exception {
        String pseudo = signIn();
        String match = addMatch("olympique-courvilliers", "as-marnay");
        // Uploading a clip gives the new match a video, so it passes the hasVideos filter.
        uploadClip(pseudo, match, "point");
        MainActivity main = MainActivityTest.mainScreen("Football");
        RecyclerView list = videos(main);
        // Expected order: a "2:" row, three popular videos, "5:" and "4:", then up to ten matches,
        // newest first.
        List<String> expected = new ArrayList<>(List.of("2:"));
        expected.addAll(ids("0:", "/videos?pageSize=3&" + POPULAR));
        expected.addAll(List.of("5:", "4:"));
        expected.addAll(ids("3:", MATCHES + "&pageSize=10"));
        assertEquals(expected, items(list));
        // The match made just now is the newest, so under the date:desc sort it sits right after
        // "4:".
        assertEquals("3:" + match, expected.get(expected.indexOf("4:") + 1));
        row(list, "Les highlights du moment en football amateur");
        row(list, "Les derniers matchs de football amateur");
        // "view more": the next popular videos under the first three
        row(list, "Voir plus");
        tap(list, "Voir plus");
        List<String> popular = ids("0:", "/videos?page=0&pageSize=10&" + POPULAR);
        // "Voir plus" replaces the first three videos with the first page of ten, still starting
        // at index 1, and "5:" follows them.
        settle(() -> items(list).subList(1, popular.size() + 1).equals(popular));
        assertEquals("5:", items(list).get(popular.size() + 1));
        // a match, then a video, in the player; back makes it small first
        open(main, list, items(list).indexOf("3:" + match));
        assertEquals(match, main.getCurrentVideo().getMatch_id());
        main.onBackPressed();
        idle(1000);
        assertFalse(main.isVideoDragViewMaximized());
        // Back only shrinks the player, and the pager stays on the Videos tab.
        assertEquals(1, main.viewPager.getCurrentItem());
        open(main, list, 1);
        // Position 1 is the first popular video, and `substring(2)` strips its "0:" prefix.
        assertEquals(popular.get(0).substring(2), main.getCurrentVideo().getNode_id());
        main.onBackPressed();
        idle(1000);
        // pull to refresh builds the list again
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        RecyclerView.Adapter<?> before = list.getAdapter();
        swipe.setRefreshing(true);
        // what the end of the pull's animation calls (Robolectric draws no frames to end it)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A new adapter instance shows the list was rebuilt. Matching the first `expected` shows
        // that the "view more" expansion is gone.
        settle(() -> list.getAdapter() != null && list.getAdapter() != before && !swipe.isRefreshing());
        assertEquals(expected, items(list));
    }

    @Test
    public void aClubSearchShowsTheClubsTvAndBackWalksTheSearchedClubs() throws Exception {
        String pseudo = signIn();
        String match = addMatch("olympique-courvilliers", "as-marnay");
        uploadClip(pseudo, match, "wow");
        MainActivity main = MainActivityTest.mainScreen("Football");
        RecyclerView list = videos(main);
        View tab = MainActivityTest.tab(main, 1).getView();
        CustomSearchView search = tab.findViewById(R.id.searchView);
        RecyclerView suggestions = tab.findViewById(R.id.autocompleteList);
        // Each entry holds the typed query, the one suggestion it should bring up and the club id
        // used in the server query.
        for (String[] club : new String[][]{{"courvil", "OLYMPIQUE DE COURVILLIERS", "olympique-courvilliers"},
                {"marnay", "AS MARNAY", "as-marnay"}}) {
            // a tap on the bar: it opens when collapsed and its field takes the focus
            search.performClick();
            search.findViewById(R.id.search_src_text).requestFocus();
            search.setQuery(club[0], false);
            idle(400);
            settle(() -> suggestions.getVisibility() == View.VISIBLE && texts(suggestions).equals(List.of(club[1])));
            tap(suggestions, club[1]);
            settle(() -> list.getAdapter() != null && tab.findViewById(R.id.progressBarRecyclerView).getVisibility() == View.GONE);
            // The match is between both clubs, so it appears in each club's list after the same
            // fixed header rows, followed by the club's top ten videos.
            List<String> expected = new ArrayList<>(List.of("13:", "7:", "8:", "12:", "3:" + match, "6:", "11:"));
            expected.addAll(ids("0:", "/videos?pageSize=10&clubID=" + club[2] + "&" + POPULAR));
            assertEquals(expected, items(list));
        }
        row(list, "La TV du club de AS Marnay");
        // the back arrow goes to the club searched before, then back to the default list
        tab.findViewById(R.id.back_search).performClick();
        settle(() -> list.getAdapter() != null && tab.findViewById(R.id.progressBarRecyclerView).getVisibility() == View.GONE);
        row(list, "La TV du club de Olympique de Courvilliers");
        // Going back restores the earlier club's query in the search field as well as its list.
        assertEquals("OLYMPIQUE DE COURVILLIERS", search.getQuery().toString());
        main.onBackPressed();
        // A second back leaves club search, so the default list returns with its "2:" first row
        // and the hint shown.
        settle(() -> list.getAdapter() != null && items(list).get(0).equals("2:"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.hint).getVisibility());
        assertEquals(1, main.viewPager.getCurrentItem());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageOfMatches() throws Exception {
        String pseudo = signIn();
        // `n` starts at the server's count of matches with videos and the loop runs until `n`
        // passes 10, so at least 11 exist. A count of 4 adds 7 matches, one more than the first
        // page of 10.
        for (int n = get(MATCHES + "&pageSize=1").getInt("totalItems"); n <= 10; n++) {
            uploadClip(pseudo, addMatch("us-st-aubin", "fc-val-brenne"), "wow");
        }
        MainActivity main = MainActivityTest.mainScreen("Football");
        RecyclerView list = videos(main);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // the second page comes in place of the loading row
        settle(() -> items(list).stream().filter(r -> r.startsWith("3:")).count() > 10 && !items(list).contains("1:"));
        List<String> rows = items(list);
        // Every row after "4:" is a match, so they must equal the server's first `shown.size()`
        // matches in one request.
        List<String> shown = rows.subList(rows.indexOf("4:") + 1, rows.size());
        assertEquals(ids("3:", MATCHES + "&pageSize=" + shown.size()), shown);
        // every row shows on the screen as the list scrolls down
        for (int i = 0; i < rows.size(); i++) {
            list.scrollToPosition(i);
            idle(50);
            // The row text and position form the failure message.
            assertTrue(rows.get(i) + " at " + i, list.findViewHolderForAdapterPosition(i) != null);
        }
    }
}
