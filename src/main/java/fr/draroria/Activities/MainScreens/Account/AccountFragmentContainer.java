/*
 * Hosts the account screen in a child container and swaps in a user profile or club page on top of
 * it. onViewCreated adds the AccountFragment under the tag "accountFragment" unless the child
 * manager already holds one, which also recovers it after recreation. Each swap replaces the
 * container content and goes on the back stack, so back returns to the previous page. A request
 * for the page already shown is ignored. The refresh methods forward to the AccountFragment only
 * while it is attached.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.draroria.Activities.Club.ClubFragment;
import fr.draroria.Activities.Users.UsersFragment;
import fr.draroria.Models.Video;
import fr.draroria.R;

public class AccountFragmentContainer extends Fragment {

    /**
     * Set in onViewCreated, either to the tagged fragment found or to a new one; while it is still
     * null the refresh methods do nothing.
     */
    private AccountFragment accountFragment;
    private UsersFragment usersFragment;
    private ClubFragment clubFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_container_fragment, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new AccountFragment is created only when the child manager does not already hold one.
        accountFragment = (AccountFragment) getChildFragmentManager().findFragmentByTag("accountFragment");
        if (accountFragment != null) return;
        accountFragment = new AccountFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.account_container_fragment,
                        accountFragment, "accountFragment").commit();
    }

    /**
     * If a UsersFragment is attached and its pseudoText equals the requested pseudo, the call does
     * nothing. Otherwise a new one with pseudo, userId and userLevel arguments replaces the
     * container content.
     */
    public void replaceFragmentByUsersFragment(String pseudo, String id, int level) {
        Bundle args = new Bundle();
        args.putString("pseudo", pseudo);
        args.putString("userId", id);
        args.putInt("userLevel", level);
        if(usersFragment!=null && usersFragment.isAdded()){
            if(usersFragment.pseudoText == null
                    || !usersFragment.pseudoText.equals(pseudo)) {

                usersFragment = new UsersFragment();
                usersFragment.setArguments(args);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.account_container_fragment,
                                usersFragment)
                        .addToBackStack(null)
                        .commit();
            }

        }else{
            usersFragment = new UsersFragment();
            usersFragment.setArguments(args);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.account_container_fragment,
                            usersFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * i picks the club: 1 compares against getClub1Id and any other value against getClub2Id, so i
     * = 2 checks club 2. A new ClubFragment is pushed only when none is attached or its clubID
     * differs.
     */
    public void replaceFragmentByClubsFragment(int i, Video selectedVideo) {
        Bundle args = new Bundle();
        args.putInt("club",i);
        args.putSerializable("video",selectedVideo);
        if(clubFragment!=null && clubFragment.isAdded()){
            String idClub;
            if(i==1){
               idClub = selectedVideo.getClub1Id();
            }else{
                idClub = selectedVideo.getClub2Id();
            }
            if(clubFragment.clubID == null
                    || !clubFragment.clubID.equals(idClub)) {

                clubFragment = new ClubFragment();
                clubFragment.setArguments(args);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.account_container_fragment,
                                clubFragment)
                        .addToBackStack(null)
                        .commit();
            }

        }else{
            clubFragment = new ClubFragment();
            clubFragment.setArguments(args);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.account_container_fragment,
                            clubFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Both refresh methods go through the AccountFragment, which in turn reaches the matching
     * pager page only if that page's fragment exists.
     */
    public void refreshPrivateList() {
        if(accountFragment !=null && accountFragment.isAdded()){
            accountFragment.refreshPrivateList();
        }
    }

    public void refreshMatchList() {
        if(accountFragment !=null && accountFragment.isAdded()){
            accountFragment.refreshMatchList();
        }
    }
}
