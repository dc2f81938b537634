/*
 * Supplies the three pages of a tabbed users screen. Positions 0, 1 and 2 each build a different
 * fragment, all given the same argument Bundle, and getPageTitle returns the tab label for the
 * same index. As a SmartFragmentStatePagerAdapter, it tracks created fragments by position and
 * resumes only the visible one.
 */
package fr.draroria.Adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.draroria.Activities.Users.UsersFollowFragment;
import fr.draroria.Activities.Users.UsersMatchFragment;
import fr.draroria.Activities.Users.UsersTendanceFragment;

public class UsersPagerAdapter extends SmartFragmentStatePagerAdapter {

    /*

    :::::::::::::::::::  VARIABLES  :::::::::::::::::::
                                                                                                                        */
    private String tabTitles[] = new String[] { "MATCHS", "TENDANCES", "ABONNEMENTS" };
    /**
     * The same Bundle instance is given to every page fragment, so a change made through one
     * fragment's arguments is seen by the others.
     */
    private Bundle fragmentBundle;



    /*

    :::::::::::::::::::  ADAPTER CONSTRUCTOR  :::::::::::::::::::
                                                                                                                        */
    // Adapter gets the manager insert or remove fragment from activity
    public UsersPagerAdapter(FragmentManager fragmentManager, Bundle bundle) {
        super(fragmentManager);
        this.fragmentBundle = bundle;
    }


    /*

    :::::::::::::::::::  GET ITEM  :::::::::::::::::::
                                                                                                                        */
    // The order and creation of fragments within the pager
    @Override
    public Fragment getItem(int position){

        Fragment fragment;

        // On définit quel fragment est utilisé
        switch (position) {
            // The cases match tabTitles: 0 is "MATCHS", 1 is "TENDANCES" and 2 is "ABONNEMENTS".
            case 0 :
                fragment = UsersMatchFragment.create();
                ((UsersMatchFragment)fragment).setArguments(fragmentBundle);
                return fragment;
            case 1 :
                fragment = UsersTendanceFragment.create();
                ((UsersTendanceFragment)fragment).setArguments(fragmentBundle);
                return fragment;
            case 2 :
                fragment = UsersFollowFragment.create();
                ((UsersFollowFragment)fragment).setArguments(fragmentBundle);
                return fragment;
            default :
                // The pager does not reach this case, since getCount limits positions to 0..2.
                return null;
        }
    }


    /*

    :::::::::::::::::::  GET PAGE TITLE  :::::::::::::::::::
                                                                                                                        */
    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // The index must be 0..2; the array has exactly getCount() entries.
        return tabTitles[position];
    }


    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // A failure while restoring saved fragment state is logged and not rethrown, so the screen
        // carries on instead of crashing.
        try {
            super.restoreState(state, loader);
        } catch (Exception e) {
            Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
        }
    }


    /*

    :::::::::::::::::::  GET COUNT  :::::::::::::::::::
                                                                                                                        */
    // Returns the number of pages
    @Override
    public int getCount() {
        // Must stay equal to the length of tabTitles and to the number of cases in getItem.
        return 3;
    }


}
