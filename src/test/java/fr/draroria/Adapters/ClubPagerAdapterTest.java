/*
 * Fetches a club from the test server by name, opens its club screen through the search tab, and
 * checks that the club pager shows a matches page and then a trends page, both bound to that club.
 */
package fr.draroria.Adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.MainScreens.SearchVideos.SearchVideosFragmentContainer;
import fr.draroria.AppTest;
import fr.draroria.Models.Club;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;

public class ClubPagerAdapterTest extends AppTest {

    @Test
    public void aClubPageHasItsMatchesThenItsTrendsForThatClub() throws Exception {
        MainActivity main = MainPagerAdapterTest.main();
        click(main, R.id.nav_videos);
        // a club row of the search list
        List<Video> clubs = new ArrayList<>();
        // The error callback throws AssertionError, so a failed request fails the test. The
        // response fills clubs, which waitFor polls for.
        Club.getClubs(new JSONObject().put("name", "Bourg"), new Club.getClubsListener() {
            public void onError(String error) { throw new AssertionError(error); }
            public void onResponse(ArrayList<Video> list) { clubs.addAll(list); }
        });
        waitFor(() -> !clubs.isEmpty());
        Video video = clubs.get(0);
        ((SearchVideosFragmentContainer) ((SmartFragmentStatePagerAdapter) main.viewPager.getAdapter())
                .getRegisteredFragment(main.viewPager, 1)).replaceFragmentByClubsFragment(1, video);
        // The replacement is only asserted on once the club pager is in the view tree, which
        // waitFor polls for.
        waitFor(() -> main.findViewById(R.id.ac_viewpager) != null);
        ViewPager pager = main.findViewById(R.id.ac_viewpager);
        assertEquals(List.of("ClubMatchFragment MATCHS", "ClubTendanceFragment TENDANCES"), MainPagerAdapterTest.pages(pager));
        SmartFragmentStatePagerAdapter adapter = (SmartFragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < 2; i++) {
            Fragment page = adapter.getRegisteredFragment(pager, i);
            // Both pages carry the same clubID argument, so each filters its content to that one
            // club.
            assertEquals("bc-bourg", page.getArguments().getString("clubID"));
        }
    }
}
