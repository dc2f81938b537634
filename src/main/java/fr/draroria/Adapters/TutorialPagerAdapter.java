/*
 * Returns a newly created tutorial page for each of three positions, with a constant page count.
 */
package fr.draroria.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.draroria.Activities.Tutorial.TutorialPage1Fragment;
import fr.draroria.Activities.Tutorial.TutorialPage2Fragment;
import fr.draroria.Activities.Tutorial.TutorialPage3Fragment;

/**
 * The three tutorial pages, in the order TutorialActivity casts them.
 */
public class TutorialPagerAdapter extends SmartFragmentStatePagerAdapter {

    public TutorialPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return TutorialPage1Fragment.create();
            case 1:
                return TutorialPage2Fragment.create();
            default:
                // Position 2 and anything above it give the third page, so raising getCount alone
                // would repeat that page.
                return TutorialPage3Fragment.create();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
