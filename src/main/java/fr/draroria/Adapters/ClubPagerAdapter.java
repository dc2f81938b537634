/*
 * Makes the club page's two fragments from their position and hands both the bundle given to the
 * constructor; titles and count come from tabTitles.
 */
package fr.draroria.Adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.draroria.Activities.Club.ClubMatchFragment;
import fr.draroria.Activities.Club.ClubTendanceFragment;

/**
 * Two-tab pager of a club page: its matches, then its trends. Both pages get the bundle holding
 * "clubID" as arguments.
 */
public class ClubPagerAdapter extends SmartFragmentStatePagerAdapter {

    private String tabTitles[] = new String[] { "MATCHS", "TENDANCES" };
    private Bundle fragmentBundle;

    public ClubPagerAdapter(FragmentManager fragmentManager, Bundle bundle) {
        super(fragmentManager);
        this.fragmentBundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the trends page.
        Fragment fragment = position == 0 ? ClubMatchFragment.create() : ClubTendanceFragment.create();
        // Both fragments receive the same Bundle instance rather than a copy, so a change made
        // through one shows in the other.
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }
}
