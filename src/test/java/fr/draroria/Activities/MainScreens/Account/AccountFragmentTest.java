/*
 * Builds a profile on the test server, then checks that the Account tab shows it and that each of
 * its lists opens what it names. Two accounts are used. The signed-in pseudo owns a match clip and
 * a skill, follows the fan and a club, and favourites the clip. The fan follows pseudo, which
 * gives pseudo one follower. open waits for the player's list before the test goes on, so each
 * getCurrentVideo check sees the video just opened.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AccountFragmentTest extends PageTest {

    @Test
    public void accountShowsTheUserAndOpensWhatItLists() throws Exception {
        String fan = signIn();
        // Two accounts are created; signInAs below switches between them so each follow is made by
        // the right user.
        String pseudo = signIn();
        String match = addMatch("as-marnay", "olympique-courvilliers");
        uploadClip(pseudo, match, "wow");
        // An empty match id gives a skill, listed under freemode=true. The wow clip tied to the
        // match is listed under freemode=false, which is how the two ids are told apart below.
        uploadClip(pseudo, "", "fail");
        String clip = get("/videos?freemode=false&authorID=" + pseudo).getJSONArray("items").getJSONObject(0).getString("id");
        String skill = get("/videos?freemode=true&authorID=" + pseudo).getJSONArray("items").getJSONObject(0).getString("id");
        signInAs(fan);
        followUser(pseudo);
        signInAs(pseudo);
        followUser(fan);
        followClub("as-marnay");
        // A one-slot array lets the anonymous listener record the outcome. It stays null until a
        // callback runs and becomes true only on a successful favourite.
        Object[] done = new Object[1];
        Video.favVideo(context(), clip, new Video.favVideoListener() {
            public void favOnResponse() {
                done[0] = true;
            }

            public void unfavOnResponse() {
                done[0] = false;
            }

            public void onError() {
                done[0] = false;
            }
        });
        // The wait ends on any callback, not only on success; the FAVORIS check further down
        // depends on success.
        waitFor(() -> done[0] != null);

        MainActivity main = (MainActivity) main("Football");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        // The counters are filled asynchronously, so the test waits until both have text before
        // reading the screen.
        settle(() -> !text(account, R.id.numberMatches).isEmpty() && !text(account, R.id.numberVideos).isEmpty());
        assertTrue(texts(account).containsAll(Arrays.asList(pseudo, "1", "vidéos", "matchs", "abonné",
                "MATCHS", "SKILLS", "ABONNEMENTS", "TENDANCES", "FAVORIS")));
        JSONObject details = get("/users/" + pseudo + "/details");
        // The follower count must match the server's, and the stored level must match the server's
        // level.
        assertEquals(details.getString("nbFollowers"), text(account, R.id.numberFollower));
        assertEquals("1", text(account, R.id.numberVideos));
        assertEquals("1", text(account, R.id.numberMatches));
        assertEquals(details.getInt("level"), AppSharedPreference.retreiveLevelUser(main));
        assertNotNull(((ImageView) account.findViewById(R.id.user_card)).getDrawable());

        // A match clip row is found by its home club's name.
        open(main, list(account), "AS Marnay");
        assertEquals(match, main.getCurrentVideo().getMatch_id());
        tap(account, "SKILLS");
        // The skill row is found by its 0:02 duration text.
        open(main, list(account), "0:02");
        assertEquals(skill, main.getCurrentVideo().getNode_id());
        tap(account, "TENDANCES");
        open(main, list(account), "AS Marnay");
        assertEquals(clip, main.getCurrentVideo().getNode_id());
        tap(account, "FAVORIS");
        open(main, list(account), "AS Marnay");
        assertEquals(clip, main.getCurrentVideo().getNode_id());

        tap(account, "ABONNEMENTS");
        RecyclerView follows = list(account);
        // Clubs come first, under a header row and each with its follower count and follow state,
        // then the authors under their own header.
        assertEquals(Arrays.asList("Clubs Clubs auxquels tu es abonné", "AS Marnay Football 1 abonné Abonné",
                "Auteurs Auteurs auxquels tu es abonné", fan + " 1 abonné Abonné"), rowTexts(follows));
        tap(row(follows, "AS Marnay"), "AS Marnay");
        settle(() -> find(account, "Club - Football") != null);
        assertEquals("AS Marnay", text(account, R.id.club_name));
        // Back leaves the club page; the idle lets the pop finish before the list is read again.
        main.onBackPressed();
        idle(500);
        tap(row(list(account), fan), fan);
        settle(() -> find(account, "MATCHS") != null && text(account, R.id.pseudo).equals(fan));
        main.onBackPressed();
        idle(500);
        View author = row(list(account), fan);
        // Tapping Abonné unfollows the author. The test waits until the control accepts clicks
        // again before reading its label.
        tap(author, "Abonné");
        settle(() -> author.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(author));
        // The unfollow must reach both the server's author list and the locally stored follows;
        // the club follow is kept in a different list.
        assertEquals(0, get("/users/" + pseudo + "/details").getJSONArray("follow_authors").length());
        assertFalse(AppSharedPreference.retreiveFollowAuthor(main).contains(fan));
    }

    /** Taps a row and lets the player open it. */
    /** Opens a row in the player and waits for the player's list (a later answer would land in the next video). */
    private static void open(MainActivity main, RecyclerView list, String text) {
        row(list, text).performClick();
        // Waits until the bottom player fragment has a view and its progress bar is gone, meaning
        // its list has loaded.
        settle(() -> main.bottomFragmentVideo.getView() != null
                && main.bottomFragmentVideo.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }
}
