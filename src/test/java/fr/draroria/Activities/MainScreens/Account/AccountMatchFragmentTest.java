/*
 * Follows a match clip from a file waiting on the phone to a row that the Account tab plays.
 * VideoServiceTest drives the upload: stopEarlierUploads in @Before keeps earlier tests' files
 * out, clip writes the local file, transfer sends it, and poll lets the app see the server mark it
 * ready. After that the local file is removed. Until a refresh loads the server's list, the tab
 * shows an uploading row and counts no video.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

import fr.draroria.Activities.MainActivity;
import fr.draroria.PageTest;
import fr.draroria.R;
import fr.draroria.Services.VideoServiceTest;

import static org.junit.Assert.assertEquals;

public class AccountMatchFragmentTest extends PageTest {

    @Before
    public void reset() throws Exception {
        VideoServiceTest.stopEarlierUploads();
    }

    @Test
    public void aMatchClipSentInTheBackgroundListsItsMatchCountsAndPlays() throws Exception {
        signIn();
        String match = addMatch("us-st-aubin", "fc-val-brenne");
        File clip = VideoServiceTest.clip(match, "wow");
        MainActivity main = (MainActivity) main("Football");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        RecyclerView list = list(account);
        // While the clip waits on the phone, the tab shows the uploading message, and the video
        // counter still reads 0.
        settle(() -> find(account, "Vidéos en cours d'envoi...") != null && !text(account, R.id.numberMatches).isEmpty());
        assertEquals("0", text(account, R.id.numberVideos));

        VideoServiceTest.transfer();
        waitFor(() -> status(clip.getName()).contains("\"ready\""));
        VideoServiceTest.poll();
        // The local file disappears only after poll has seen the ready status.
        waitFor(() -> !clip.exists());
        // a pull to refresh ends in the list's refresh listener
        SwipeRefreshLayout pull = page(account, R.id.ac_viewpager).findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, read here by reflection so
        // onRefresh can be called as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // After the refresh the uploading row is gone and the list holds only the uploaded clip.
        settle(() -> find(account, "Vidéos en cours d'envoi...") == null && list.getAdapter().getItemCount() == 1);
        // Leaving the tab and coming back reloads the counters, which must then count the clip and
        // its match.
        tap(main.getWindow().getDecorView(), "Vidéos");
        tap(main.getWindow().getDecorView(), "Compte");
        settle(() -> text(account, R.id.numberVideos).equals("1") && text(account, R.id.numberMatches).equals("1"));

        // The row is found by the home club's name; the idle lets the player load before the match
        // id is checked.
        tap(row(list, "US Saint-Aubin"), "US Saint-Aubin");
        idle(2000);
        assertEquals(match, main.getCurrentVideo().getMatch_id());
    }
}
