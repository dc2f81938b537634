/*
 * Keeps the home tab's own navigation stack inside one child container: a root home page stays at
 * the bottom, and user and club pages are pushed over it with back-stack entries through the child
 * fragment manager. Each push method first builds an argument bundle. It skips the transaction
 * when the page it last pushed is still added and already shows the same pseudo or club id. The
 * other public methods pass icon and logo calls on to the root page, and do nothing or return
 * false while no root has been set.
 */
package fr.draroria.Activities.MainScreens.Home;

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

public class HomeFragmentContainer extends Fragment {

    /**
     * Root page, set in onViewCreated from the child manager by tag or newly created; null before
     * the view exists.
     */
    private HomeFragment homeFragment;
    /**
     * Last user page this container pushed, kept only to spot a repeated request for the same
     * pseudo.
     */
    private UsersFragment usersFragment;
    private ClubFragment clubFragment;

    public HomeFragmentContainer() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The root is added without addToBackStack, so pressing back on a pushed page returns here
        // and never pops the root itself. It is created only when the child manager does not
        // already hold one.
        homeFragment = (HomeFragment) getChildFragmentManager().findFragmentByTag("homeFragment");
        if (homeFragment != null) return;
        homeFragment = new HomeFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.home_container_fragment, homeFragment,"homeFragment").commit();
    }

    /**
     * Example: if the added user page shows pseudo "a", a call with "a" does nothing, while a call
     * with "b" pushes a new page over it, so back returns to "a".
     */
    public void replaceFragmentByUsersFragment(String pseudo,String id,int userLevel){
        Bundle bundle = new Bundle();
        bundle.putString("pseudo",pseudo);
        bundle.putString("userId",id);
        bundle.putInt("userLevel",userLevel);

        // Once the page is popped off the back stack, isAdded() is false, so a fresh page is
        // always pushed in that case.
        if(usersFragment != null && usersFragment.isAdded()) {
            if(usersFragment.pseudoText == null || !usersFragment.pseudoText.equals(pseudo)) {
                usersFragment = new UsersFragment();
                usersFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.home_container_fragment, usersFragment).addToBackStack(null).commit();
            }
        }else{
            usersFragment = new UsersFragment();
            usersFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.home_container_fragment, usersFragment).addToBackStack(null).commit();
        }
    }

    /**
     * club selects the id to compare: 1 uses the video's first club id and any other value uses
     * the second; the whole video travels in the bundle.
     */
    public void replaceFragmentByClubsFragment(int club, Video video ){
        Bundle bundle = new Bundle();
        bundle.putInt("club",club);
        bundle.putSerializable("video",video);

        if(clubFragment != null && clubFragment.isAdded()) {
            // The id is only worked out when there is an added page to compare against, and video
            // must be non-null here.
            String clubId = club == 1 ? video.getClub1Id() : video.getClub2Id();

            if(clubFragment.clubID == null || !clubFragment.clubID.equals(clubId)) {
                clubFragment = new ClubFragment();
                clubFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.home_container_fragment, clubFragment).addToBackStack(null).commit();
            }
        }else {
            clubFragment = new ClubFragment();
            clubFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.home_container_fragment, clubFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Reports false while the root page is not set.
     */
    public boolean isIconHidden(){
        if(homeFragment != null){
            return homeFragment.isIconHidden();
        }
        return false;
    }

    public void showIconsBackPressed(){
        if(homeFragment != null)
            homeFragment.showIconsBackPressed();
    }

    public void updateHand4LogoVisibility(boolean visibility){
        if(homeFragment != null)
            homeFragment.updateHand4LogoVisibility(visibility);
    }
}
