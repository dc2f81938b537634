/*
 * Keeps the search tab's own navigation stack in one child container, with a search root page that
 * back never removes and user and club pages pushed above it with back-stack entries. Each push
 * builds an argument bundle, then skips the transaction when the page last pushed is still added
 * and shows the same pseudo or club id. The remaining methods forward search actions to the root
 * page.
 */
package fr.draroria.Activities.MainScreens.SearchVideos;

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

public class SearchVideosFragmentContainer extends Fragment {

    /**
     * Root search page, taken from the child manager by tag or created in onViewCreated; null
     * until then.
     */
    private SearchVideosFragment searchVideosFragment;
    /**
     * Last pushed user page, used only for the same-pseudo check.
     */
    private UsersFragment usersFragment;
    private ClubFragment clubFragment;

    public SearchVideosFragmentContainer() {
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The root is added without addToBackStack, so back never removes it. It is created only
        // when the child fragment manager does not already hold it.
        searchVideosFragment = (SearchVideosFragment) getChildFragmentManager().findFragmentByTag("searchVideosFragment");
        if (searchVideosFragment == null) {
            searchVideosFragment = new SearchVideosFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.videos_container_fragment, searchVideosFragment, "searchVideosFragment").commit();
        }
    }

    /**
     * A new user page is pushed unless the previous one is still added with an equal pseudo; a
     * null pseudo on the shown page always leads to a push.
     */
    public void replaceFragmentByUsersFragment(String pseudo,String id,int userLevel){
        Bundle bundle = new Bundle();
        bundle.putString("pseudo",pseudo);
        bundle.putString("userId",id);
        bundle.putInt("userLevel",userLevel);

        if(usersFragment != null && usersFragment.isAdded()) {
            if(usersFragment.pseudoText == null || !usersFragment.pseudoText.equals(pseudo)) {
                usersFragment = new UsersFragment();
                usersFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.videos_container_fragment, usersFragment).addToBackStack(null).commit();
            }
        }else{
            usersFragment = new UsersFragment();
            usersFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.videos_container_fragment, usersFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Example: with club 2, the id compared is the video's second club id; if the added club page
     * already has that id, nothing is pushed.
     */
    public void replaceFragmentByClubsFragment(int club, Video video ){
        Bundle bundle = new Bundle();
        bundle.putInt("club",club);
        bundle.putSerializable("video",video);

        // A page removed by back reports isAdded() false, so the else branch pushes a new page for
        // it.
        if(clubFragment != null && clubFragment.isAdded()) {
            String clubId = club == 1 ? video.getClub1Id() : video.getClub2Id();

            if(clubFragment.clubID == null || !clubFragment.clubID.equals(clubId)) {
                clubFragment = new ClubFragment();
                clubFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.videos_container_fragment, clubFragment).addToBackStack(null).commit();
            }
        }else {
            clubFragment = new ClubFragment();
            clubFragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.videos_container_fragment, clubFragment).addToBackStack(null).commit();
        }
    }

    /*search videos fragment method*/
    public void loadRecyclerView() {
        if (searchVideosFragment != null)
            searchVideosFragment.loadRecyclerView();
    }

    public void clearSuggestionHistorySearch() {
        if (searchVideosFragment != null)
            searchVideosFragment.clearSuggestionHistorySearch();
    }

    public void performBackPressed() {
        if (searchVideosFragment != null)
            searchVideosFragment.performBackPressed();
    }

    /**
     * With no root page yet, the search counts as cleared and true is returned.
     */
    public boolean searchCleared() {
        if (searchVideosFragment != null)
            return searchVideosFragment.searchCleared();

        return true;
    }

    /**
     * Unlike the other forwards, this one has no null check, so it needs onViewCreated to have set
     * the root page first.
     */
    public void closeSearchIfEmptyOnKeyboardClosing(){
        searchVideosFragment.closeSearchIfEmptyOnKeyboardClosing();
    }
}
