package fr.draroria.Adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter that remembers the live fragment at each position, so callers can reach a page's
 * fragment directly.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    // Sparse array to keep track of registered fragment Reference
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    // Default constructor
    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        // Only the visible page is resumed. Off-screen pages stay at most STARTED.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unregistered before the fragment is destroyed, so the map never returns a destroyed
        // fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position, instantiating it if needed
    public Fragment getRegisteredFragment(ViewGroup container, int position) {
        Fragment frag = registeredFragments.get(position);
        if (frag != null )
            return frag;
        // Falls back to creating the fragment, which also registers it through instantiateItem.
        return (Fragment) instantiateItem(container, position);
    }

}
