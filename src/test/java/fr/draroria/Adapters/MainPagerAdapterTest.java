/*
 * Checks that the main pager holds the four tab containers in the nav bar's order and that a nav
 * item selects its page. The shared helpers pages and main are also used by the other pager tests.
 */
package fr.draroria.Adapters;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.MainScreens.Account.AccountFragmentContainer;
import fr.draroria.Activities.MainScreens.Home.HomeFragmentContainer;
import fr.draroria.Activities.MainScreens.SearchVideos.SearchVideosFragmentContainer;
import fr.draroria.Activities.MainScreens.Tendance.TendanceFragmentContainer;
import fr.draroria.AppTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;

public class MainPagerAdapterTest extends AppTest {

    /** Each page's live fragment and title, as its host reaches them through the adapter. */
    static List<String> pages(ViewPager pager) {
        // getRegisteredFragment returns the live fragment for each index, so this only works after
        // the pager has created its pages.
        SmartFragmentStatePagerAdapter adapter = (SmartFragmentStatePagerAdapter) pager.getAdapter();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A page with a null title yields its class name alone. "AccountMatchFragment" with
            // title "MATCHS" yields "AccountMatchFragment MATCHS".
            pages.add(adapter.getRegisteredFragment(pager, i).getClass().getSimpleName()
                    + (adapter.getPageTitle(i) == null ? "" : " " + adapter.getPageTitle(i)));
        }
        return pages;
    }

    /**
     * Signs in a new account, so MainActivity opens straight onto its tabs.
     */
    static MainActivity main() {
        signIn();
        return start(MainActivity.class, new Intent(context(), MainActivity.class));
    }

    @Test
    public void theFourTabContainersInTheNavBarsOrder() {
        MainActivity main = main();
        assertEquals(List.of(HomeFragmentContainer.class.getSimpleName(), SearchVideosFragmentContainer.class.getSimpleName(),
                TendanceFragmentContainer.class.getSimpleName(), AccountFragmentContainer.class.getSimpleName()), pages(main.viewPager));
        click(main, R.id.nav_news);
        // nav_news selects index 2, the third container in the list above,
        // TendanceFragmentContainer.
        assertEquals(2, main.viewPager.getCurrentItem());
    }
}
