/*
 * Opens the account tab of a signed-in MainActivity and checks the account pager's five pages,
 * each given as its fragment class and title, in a fixed order.
 */
package fr.draroria.Adapters;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.List;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;

public class AccountPagerAdapterTest extends AppTest {

    @Test
    public void theFiveAccountPagesInTheOrderAccountFragmentCasts() {
        MainActivity main = MainPagerAdapterTest.main();
        click(main, R.id.nav_account);
        // Each entry is built by MainPagerAdapterTest.pages from the page fragment's simple class
        // name, a space, and its title.
        assertEquals(List.of("AccountMatchFragment MATCHS", "AccountPrivateFragment SKILLS", "AccountFollowFragment ABONNEMENTS",
                "AccountTendanceFragment TENDANCES", "AccountFavoriteFragment FAVORIS"),
                MainPagerAdapterTest.pages((ViewPager) main.findViewById(R.id.ac_viewpager)));
    }
}
