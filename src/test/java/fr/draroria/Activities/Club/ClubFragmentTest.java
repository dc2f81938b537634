package fr.draroria.Activities.Club;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.SearchVideosAdapter;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClubFragmentTest extends PageTest {
    private static final String MATCHES = "/matches?hasVideos=true&clubID=vb-st-aubin";
    private static final String TRENDS = "/videos?freemode=false&types=wow,point,fail&clubID=vb-st-aubin";

    @Test
    public void clubPageFromASearchedClub() throws Exception {
        String pseudo = signIn();
        for (int i = 0; i < 11; i++) {
            uploadClip(pseudo, addMatch("vb-st-aubin", "courvilliers-volley"), "point");
        }
        MainActivity main = (MainActivity) main("Volley");
        View videos = search(main, "VB Saint", "VB SAINT-AUBIN");
        tap(videos.findViewById(R.id.my_recycler_view), "VB Saint-Aubin");
        settle(() -> find(videos, "Club - Volley") != null && !text(videos, R.id.numberMatches).isEmpty());
        assertEquals("VB Saint-Aubin", text(videos, R.id.club_name));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
        assertEquals(get(MATCHES).getString("totalItems"), text(videos, R.id.numberMatches));
        assertEquals(get("/videos?freemode=false&clubID=vb-st-aubin").getString("totalItems"), text(videos, R.id.numberVideos));

        RecyclerView matches = list(videos);
        assertEquals(10, matches.getAdapter().getItemCount());
        scrollToEnd(matches, get(MATCHES).getInt("totalItems"));
        System.out.println("MATCHROWS " + rowTexts(matches));
        for (String row : rowTexts(matches)) {
            assertTrue(row, row.contains("VB Saint-Aubin"));
        }

        String newest = addMatch("vb-st-aubin", "courvilliers-volley");
        uploadClip(pseudo, newest, "wow");
        refresh(videos);
        assertEquals(10, matches.getAdapter().getItemCount());
        row(matches, 0).performClick();
        idle(2000);
        assertEquals(newest, main.getCurrentVideo().getMatch_id());

        tap(videos, "TENDANCES");
        RecyclerView trends = list(videos);
        assertEquals(10, trends.getAdapter().getItemCount());
        scrollToEnd(trends, get(TRENDS).getInt("totalItems"));
        System.out.println("TRENDROWS " + rowTexts(trends));
        row(trends, trends.getAdapter().getItemCount() - 1).performClick();
        idle(2000);
        System.out.println("TREND CURRENT " + main.getCurrentVideo().getNode_id() + " " + main.getCurrentVideo().getClub1Id());

        tap(videos, "Suivre");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Abonné", button(videos));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
        tap(videos, "Abonné");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(videos));
        assertEquals(get("/clubs/vb-st-aubin").getString("nbFollowers"), text(videos, R.id.numberFollower));
    }

    /** Types in the Videos tab's search bar and picks the suggestion; returns the tab's container. */
    private static View search(MainActivity main, String typed, String suggestion) {
        tap(main.getWindow().getDecorView(), "Vidéos");
        View videos = main.findViewById(R.id.videos_container_fragment);
        SearchView bar = videos.findViewById(R.id.searchView);
        bar.performClick();
        bar.setQuery(typed, false);
        idle(400);
        RecyclerView suggestions = videos.findViewById(R.id.autocompleteList);
        settle(() -> find(suggestions, suggestion) != null);
        tap(suggestions, suggestion);
        RecyclerView results = videos.findViewById(R.id.my_recycler_view);
        settle(() -> find(results, "Club") != null);
        return videos;
    }

    /** Scrolls down page after page until the list holds all the server has, its loading row gone. */
    private static void scrollToEnd(RecyclerView list, int total) {
        SearchVideosAdapter adapter = (SearchVideosAdapter) list.getAdapter();
        settle(() -> {
            row(list, adapter.getItemCount() - 1);
            return adapter.getItemCount() == total && ((Video) adapter.getItem(total - 1)).getType() != 1;
        });
    }

    /** Pulls the list of the tab shown down, as a finger would, and waits for it to reload. */
    private static void refresh(View root) throws Exception {
        SwipeRefreshLayout swipe = page(root, R.id.ac_viewpager).findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle(() -> !swipe.isRefreshing());
    }
}
