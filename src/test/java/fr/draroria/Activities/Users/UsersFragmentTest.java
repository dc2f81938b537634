/*
 * Tests a user's page as opened from the Account tab's follow list and from the player's list of
 * clips. Users, a match and a clip are first built on the server, then the app is driven by taps,
 * with settle waiting for loads that finish later. Each follow change is checked in three places
 * that must agree: the button and follower count on screen, the server's user details, and the
 * follows stored through AppSharedPreference.
 */
package fr.draroria.Activities.Users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import fr.draroria.Activities.MainActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.PageTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UsersFragmentTest extends PageTest {

    @Test
    public void userPageFromAFollowedAuthor() throws Exception {
        String friend = signIn();
        String author = signIn();
        String match = addMatch("rc-villeneuve", "stade-rochefeuillois");
        uploadClip(author, match, "fail");
        String clip = get("/videos?freemode=false&authorID=" + author).getJSONArray("items").getJSONObject(0).getString("id");
        // Done while the author is the signed-in user, so the author follows the club and the
        // friend; the follows list checked further down shows both.
        followClub("rc-villeneuve");
        followUser(friend);
        // A third user signs in and follows the author, which is the single follower the page must
        // show.
        signIn();
        followUser(author);

        MainActivity main = (MainActivity) main("Rugby");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "ABONNEMENTS");
        tap(row(list(account), author), author);
        // Waits for the author's details to load; the follower count of 1 is the current user's
        // follow.
        settle(() -> text(account, R.id.pseudo).equals(author) && !text(account, R.id.numberMatches).isEmpty()
                && !text(account, R.id.numberVideos).isEmpty() && text(account, R.id.numberFollower).equals("1"));
        assertTrue(texts(account).containsAll(Arrays.asList("1", "abonné", "Abonné", "MATCHS", "TENDANCES", "ABONNEMENTS")));
        assertEquals("1", text(account, R.id.numberVideos));
        assertEquals("1", text(account, R.id.numberMatches));

        // The club row under MATCHS opens the match itself and the one under TENDANCES opens the
        // uploaded clip, each checked against the ids made above.
        row(list(account), "RC Villeneuve").performClick();
        idle(2000);
        assertEquals(match, main.getCurrentVideo().getMatch_id());
        tap(account, "TENDANCES");
        row(list(account), "RC Villeneuve").performClick();
        idle(2000);
        assertEquals(clip, main.getCurrentVideo().getNode_id());
        tap(account, "ABONNEMENTS");
        RecyclerView follows = list(account);
        // Section headers come before their rows; the friend's count of 1 is the author's follow.
        assertEquals(Arrays.asList("Clubs Clubs auxquels " + author + " est abonné", "RC Villeneuve Rugby 1 abonné Suivre",
                "Auteurs Auteurs auxquels " + author + " est abonné", friend + " 1 abonné Suivre"), rowTexts(follows));
        tap(row(follows, friend), friend);
        settle(() -> text(account, R.id.pseudo).equals(friend));
        main.onBackPressed();
        idle(500);
        tap(row(list(account), "RC Villeneuve"), "RC Villeneuve");
        settle(() -> find(account, "Club - Rugby") != null);
        main.onBackPressed();
        pause(1000);

        // Unfollowing: waiting for the layout to be clickable again lets the request finish before
        // the screen count, the server's nbFollowers and the stored follows are checked at 0;
        // following again brings back 1.
        tap(account.findViewById(R.id.layout_follow), "Abonné");
        settle(() -> account.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(account));
        assertEquals("0", text(account, R.id.numberFollower));
        assertEquals(0, get("/users/" + author + "/details").getInt("nbFollowers"));
        assertFalse(AppSharedPreference.retreiveFollowAuthor(main).contains(author));
        tap(account.findViewById(R.id.layout_follow), "Suivre");
        settle(() -> account.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Abonné", button(account));
        assertEquals("1", text(account, R.id.numberFollower));
        assertEquals(1, get("/users/" + author + "/details").getInt("nbFollowers"));
    }

    @Test
    public void followStateIsTheServersOnEveryScreen() throws Exception {
        // The author uploads a clip to a BC Bourg match, then a second user signs in and is the
        // one who follows.
        String author = signIn();
        uploadClip(author, addMatch("bc-bourg", "es-chenes-basket"), "wow");
        String pseudo = signIn();
        MainActivity main = (MainActivity) main("Basketball");
        // the author of a clip in the player's list, the player opened from the club's matches
        View videos = openClub(main, "BC Bourg", "BC BOURG", "BC Bourg");
        row(list(videos), author).performClick();
        idle(2000);
        RecyclerView player = main.findViewById(R.id.recycler_videoFrag);
        settle(() -> find(player, author) != null);
        // Tapping the author's row in the player opens the user page inside the same view as the
        // club's list.
        tap(row(player, author), author);
        settle(() -> text(videos, R.id.pseudo).equals(author) && text(videos, R.id.numberFollower).equals("0"));
        tap(videos.findViewById(R.id.layout_follow), "Suivre");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals("1", text(videos, R.id.numberFollower));
        assertEquals(1, get("/users/" + author + "/details").getInt("nbFollowers"));
        // The stored follows are JSON text, in which the author appears under the idUserAuthor
        // key.
        assertTrue(AppSharedPreference.retreiveFollowAuthor(main).contains("\"idUserAuthor\":\"" + author + "\""));

        // the Account tab lists the author from what is stored, and unfollows there
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "ABONNEMENTS");
        View row = row(list(account), author);
        // Unfollowing from the list row must clear both the author's follower count and the
        // follower's own follow_authors on the server.
        tap(row, "Abonné");
        settle(() -> row.findViewById(R.id.layout_follow).isClickable());
        assertEquals("Suivre", button(row));
        assertEquals(0, get("/users/" + author + "/details").getInt("nbFollowers"));
        assertEquals(0, get("/users/" + pseudo + "/details").getJSONArray("follow_authors").length());
        assertFalse(AppSharedPreference.retreiveFollowAuthor(main).contains(author));

        // back on the user page: the server's count, and a button that follows again
        tap(main.getWindow().getDecorView(), "Vidéos");
        // The user page left open earlier must now show the server's state rather than the follow
        // it made itself.
        settle(() -> button(videos).equals("Suivre") && text(videos, R.id.numberFollower).equals("0"));
        tap(videos.findViewById(R.id.layout_follow), "Suivre");
        settle(() -> videos.findViewById(R.id.layout_follow).isClickable());
        assertEquals(1, get("/users/" + author + "/details").getInt("nbFollowers"));
    }
}
