/*
 * Checks the SKILLS list on the Account tab with one skill already on the server and one local
 * file waiting to upload. The local row comes first with an uploading label. Once VideoServiceTest
 * transfers the file and polls its ready status, the uploaded video takes that row's place, so the
 * list still holds two rows. menu opens a row's more button and clicks a popup entry by its text,
 * and the test fails when no entry matches.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import fr.draroria.Activities.MainActivity;
import fr.draroria.PageTest;
import fr.draroria.R;
import fr.draroria.Services.VideoServiceTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPrivateFragmentTest extends PageTest {

    @Before
    public void reset() throws Exception {
        VideoServiceTest.stopEarlierUploads();
    }

    @Test
    public void aSkillSentInTheBackgroundTakesThePlaceOfItsLocalRowAndPlays() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, "", "wow");
        // A match id of -1 makes this a skill file, listed with the skills.
        File clip = VideoServiceTest.clip("-1", "fail");
        MainActivity main = (MainActivity) main("Football");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "SKILLS");
        RecyclerView list = list(account);
        settle(() -> list.getAdapter().getItemCount() == 2);
        // The local row is first and the server's skill second; only the local one shows the
        // uploading label.
        assertTrue(texts(row(list, 0)).contains("Envoi en cours..."));
        assertFalse(texts(row(list, 1)).contains("Envoi en cours..."));

        VideoServiceTest.transfer();
        waitFor(() -> status(clip.getName()).contains("\"ready\""));
        VideoServiceTest.poll();
        // The row loses the label once the ready video replaces it, and the local file is then
        // removed.
        settle(() -> !texts(row(list, 0)).contains("Envoi en cours..."));
        assertFalse(clip.exists());
        assertEquals(2, list.getAdapter().getItemCount());
        tap(row(list, 0), "0:02");
        // The id the server reports for the uploaded file must be the one the player opened.
        assertEquals(new JSONArray(status(clip.getName())).getJSONObject(0).getString("id"), main.getCurrentVideo().getNode_id());
        assertEquals(main.getCurrentVideo().getUri(), main.topFragmentVideo.player.getCurrentMediaItem().playbackProperties.uri);
        // The player streams the server's playlist URI, not the deleted local file.
        assertTrue(main.getCurrentVideo().getUri().toString().endsWith(".m3u8"));
    }

    @Test
    public void theMenuSharesAndDeletesTheClips() throws Exception {
        String pseudo = signIn();
        uploadClip(pseudo, "", "wow");
        File clip = VideoServiceTest.clip("-1", "fail");
        MainActivity main = (MainActivity) main("Football");
        tap(main.getWindow().getDecorView(), "Compte");
        View account = main.findViewById(R.id.account_container_fragment);
        tap(account, "SKILLS");
        RecyclerView list = list(account);
        settle(() -> list.getAdapter().getItemCount() == 2);

        menu(row(list, 1), "Partager");
        PopupWindow share = shadowOf((Application) context()).getLatestPopupWindow();
        // Partager opens a popup window with the share text; it is dismissed so the next menu's
        // popup becomes the latest one.
        assertTrue(share.isShowing() && texts(share.getContentView()).contains("Partager la vidéo"));
        share.dismiss();
        menu(row(list, 1), "Supprimer");
        // The confirmation dialog has its own Supprimer button, tapped here to confirm.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Supprimer");
        settle(() -> list.getAdapter().getItemCount() == 1);
        // Deleting the server's skill removes it on the server too, leaving none for this author.
        assertEquals(0, get("/videos?freemode=true&authorID=" + pseudo).getJSONArray("items").length());

        menu(row(list, 0), "Supprimer");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Supprimer");
        // Deleting the local row also deletes the file waiting to upload.
        settle(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(clip.exists());
    }

    /** Picks an entry of the menu the row's "more" button opens. */
    private static void menu(View row, String entry) {
        row.findViewById(R.id.MenuButton).performClick();
        idle(100);
        // The popup opened by the more button must be the latest one, and its content a ListView.
        ListView items = (ListView) shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                // Entries are matched on their toString text; the item click goes through the
                // list's listener, and the idle lets its action finish.
                items.performItemClick(null, i, i);
                idle(500);
                return;
            }
        }
        // Reached only when no entry's text equals the one asked for.
        throw new AssertionError("no " + entry);
    }
}
