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
        followClub("rc-villeneuve");
        followUser(friend);
        signIn();
        followUser(author);

        MainActivity main = (MainActivity) main("Rugby");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "ABONNEMENTS");
        tap(row(list(account), author), author);
        settle(() -> text(account, R.id.pseudo).equals(author) && !text(account, R.id.numberMatches).isEmpty()
                && text(account, R.id.numberFollower).equals("1"));
        assertTrue(texts(account).containsAll(Arrays.asList("1", "abonné", "Abonné", "MATCHS", "TENDANCES", "ABONNEMENTS")));
        assertEquals("1", text(account, R.id.numberVideos));
        assertEquals("1", text(account, R.id.numberMatches));

        row(list(account), "RC Villeneuve").performClick();
        idle(2000);
        assertEquals(match, main.getCurrentVideo().getMatch_id());
        tap(account, "TENDANCES");
        row(list(account), "RC Villeneuve").performClick();
        idle(2000);
        assertEquals(clip, main.getCurrentVideo().getNode_id());
        tap(account, "ABONNEMENTS");
        RecyclerView follows = list(account);
        assertEquals(Arrays.asList("Clubs Clubs auxquels " + author + " est abonné", "RC Villeneuve Rugby 1 abonné Suivre",
                "Auteurs Auteurs auxquels " + author + " est abonné", friend + " 1 abonné Suivre"), rowTexts(follows));
        tap(row(follows, friend), friend);
        settle(() -> text(account, R.id.pseudo).equals(friend));
        main.onBackPressed();
        idle(500);
        tap(row(list(account), "RC Villeneuve"), "RC Villeneuve");
        settle(() -> find(account, "Club - Rugby") != null);
        main.onBackPressed();
        idle(500);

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
}
