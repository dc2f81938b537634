/*
 * Creates a fresh container fragment for each of four fixed positions; the count is a constant,
 * not derived from the switch.
 */
package fr.draroria.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.draroria.Activities.MainScreens.Account.AccountFragmentContainer;
import fr.draroria.Activities.MainScreens.Home.HomeFragmentContainer;
import fr.draroria.Activities.MainScreens.SearchVideos.SearchVideosFragmentContainer;
import fr.draroria.Activities.MainScreens.Tendance.TendanceFragmentContainer;

/**
 * The four tab containers of MainActivity, in the order of its nav bar: 0 Cam, 1 Videos, 2 News,
 * 3 Account.
 */
public class MainPagerAdapter extends SmartFragmentStatePagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HomeFragmentContainer();
            case 1:
                return new SearchVideosFragmentContainer();
            case 2:
                return new TendanceFragmentContainer();
            default:
                // Position 3 and any other value fall here, so getCount must stay at 4 for each
                // container to appear once.
                return new AccountFragmentContainer();
        }
    }

    @Override
    public int getCount() {
        // Raising this without adding a case would repeat the account container.
        return 4;
    }
}
