/*
 * Builds each account tab's fragment from its position and names it from tabTitles, whose length
 * also sets the page count. A title added without a matching case in getItem therefore yields a
 * null fragment. Restoring saved pager state is wrapped so an exception is logged and the pager
 * carries on.
 */
package fr.draroria.Adapters;

import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.draroria.Activities.MainScreens.Account.AccountFavoriteFragment;
import fr.draroria.Activities.MainScreens.Account.AccountFollowFragment;
import fr.draroria.Activities.MainScreens.Account.AccountMatchFragment;
import fr.draroria.Activities.MainScreens.Account.AccountPrivateFragment;
import fr.draroria.Activities.MainScreens.Account.AccountTendanceFragment;

/**
 * Five-tab pager of the user's own account. The positions are fixed by the casts in
 * AccountFragment (0 matches, 1 private clips, 2 follows, 4 favourites).
 */
public class AccountPagerAdapter extends SmartFragmentStatePagerAdapter {

    /**
     * Index order must match the cases of getItem, with 3 being trends.
     */
    private String tabTitles[] = new String[] { "MATCHS", "SKILLS", "ABONNEMENTS", "TENDANCES", "FAVORIS" };

    public AccountPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0 :
                return AccountMatchFragment.create();
            case 1 :
                return AccountPrivateFragment.create();
            case 2 :
                return AccountFollowFragment.create();
            case 3 :
                return AccountTendanceFragment.create();
            case 4 :
                return AccountFavoriteFragment.create();
            default :
                // Only reached for a position outside 0 to 4, which stays beyond getCount while
                // tabTitles holds five entries.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position of 5 or more throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // A failed restore of the saved pager state is logged instead of crashing.
        try {
            super.restoreState(state, loader);
        } catch (Exception e) {
            Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
        }
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }
}
