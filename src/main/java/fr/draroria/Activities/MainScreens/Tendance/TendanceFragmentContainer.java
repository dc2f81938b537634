/*
 * Keeps the trending tab's own navigation stack in one child container. A trending root page sits
 * under user and club pages that are pushed with back-stack entries. Each push builds an argument
 * bundle, then skips the transaction when the page it last pushed is still added and shows the
 * same pseudo or club id. The last two methods pass pause and reload calls on to the root page.
 */
package fr.draroria.Activities.MainScreens.Tendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.draroria.Activities.Club.ClubFragment;
import fr.draroria.Activities.Users.UsersFragment;
import fr.draroria.Models.Video;
import fr.draroria.R;

public class TendanceFragmentContainer extends Fragment {

    /**
     * Root page, found by the "tendance_root" tag or newly created in onViewCreated; null before
     * that.
     */
    private TendanceFragment tendanceFragment;
    /**
     * Last pushed user page, kept only to compare pseudos on the next request.
     */
    private UsersFragment usersFragment;
    private ClubFragment clubFragment;

    public TendanceFragmentContainer() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tendance_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The root is added without addToBackStack, so back never removes it. A root already held
        // by the child manager, with any pages above it, is kept.
        Fragment existing = getChildFragmentManager().findFragmentByTag("tendance_root");
        // instanceof is also false for null, so a missing root falls through to creating one.
        if (existing instanceof TendanceFragment) {
            tendanceFragment = (TendanceFragment) existing;
            return;
        }
        tendanceFragment = new TendanceFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tendance_container_fragment, tendanceFragment, "tendance_root").commit();
    }

    /**
     * Example: a request for pseudo "b" while the added page shows "a" pushes a new page, and back
     * then returns to "a".
     */
    public void replaceFragmentByUsersFragment(String pseudo, String id, int userLevel) {
        Bundle bundle = new Bundle();
        bundle.putString("pseudo", pseudo);
        bundle.putString("userId", id);
        bundle.putInt("userLevel", userLevel);

        // After back pops the page, isAdded() is false and a new page is always pushed.
        if (usersFragment != null && usersFragment.isAdded()) {
            if (usersFragment.pseudoText == null || !usersFragment.pseudoText.equals(pseudo)) {
                usersFragment = new UsersFragment();
                usersFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.tendance_container_fragment, usersFragment).addToBackStack(null).commit();
            }
        } else {
            usersFragment = new UsersFragment();
            usersFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.tendance_container_fragment, usersFragment).addToBackStack(null).commit();
        }
    }

    /**
     * club 1 compares the video's first club id and any other value the second; the video itself
     * goes into the bundle as a Serializable.
     */
    public void replaceFragmentByClubsFragment(int club, Video video) {
        Bundle bundle = new Bundle();
        bundle.putInt("club", club);
        bundle.putSerializable("video", video);

        if (clubFragment != null && clubFragment.isAdded()) {
            String clubId = club == 1 ? video.getClub1Id() : video.getClub2Id();

            // A shown club page with a null id always gets a new page pushed over it.
            if (clubFragment.clubID == null || !clubFragment.clubID.equals(clubId)) {
                clubFragment = new ClubFragment();
                clubFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.tendance_container_fragment, clubFragment).addToBackStack(null).commit();
            }
        } else {
            clubFragment = new ClubFragment();
            clubFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.tendance_container_fragment, clubFragment).addToBackStack(null).commit();
        }
    }

    /*fragment de tendance*/
    public void pauseVideo() {
        // Does nothing until onViewCreated has set the root page.
        if (tendanceFragment != null)
            tendanceFragment.pauseVideo();
    }

    public void loadRecyclerView() {
        // Forwards to a full reload of the trending list; does nothing before the root page
        // exists.
        if (tendanceFragment != null)
            tendanceFragment.loadRecyclerView();
    }
}
