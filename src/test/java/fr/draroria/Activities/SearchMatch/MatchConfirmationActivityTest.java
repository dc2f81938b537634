/*
 * Follows a chosen match to the camera. A search list holds a title row and one real match read
 * back from the server; the match is clicked, camera permission is granted, and
 * MatchConfirmationActivity starts with the intent the list sent. The first Filmer saves the
 * match, dated at the press, and opens the tutorial. After the first-time flag is cleared, a
 * second press goes straight to the camera in a new task that replaces the old one.
 */
package fr.draroria.Activities.SearchMatch;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Match;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MatchConfirmationActivityTest extends MatchTestBase {

    @Test
    public void theChosenMatchIsSavedAndFilmedAfterTheTutorialTheFirstTime() throws Exception {
        main("volley");
        String id = match("vb-st-aubin", "courvilliers-volley", "terrains-courvilliers", -20 * MINUTE);
        tutorial("volley");
        ArrayList<Match> rows = new ArrayList<>();
        Match title = new Match();
        title.setId("1");
        // A type-3 row placed ahead of the match puts the match at adapter position 1, the
        // position clicked below.
        title.setType(3);
        rows.add(title);
        rows.add(Match.getMatchObject(server("/matches/" + id)));
        SearchMatchActivity list = start(SearchMatchActivity.class, new Intent(context(), SearchMatchActivity.class).putExtra("matchs", rows));
        // Denied so that the click asks for the camera, and answer then grants it.
        deny(CAMERA);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        answer(list, true);
        Intent chosen = shadowOf(list).getNextStartedActivity();
        assertEquals("logo1Transition1", chosen.getStringExtra("transition1"));
        MatchConfirmationActivity confirmation = (MatchConfirmationActivity) start(MatchConfirmationActivity.class, chosen);
        List<String> texts = texts(confirmation.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("VB Saint-Aubin", "Courvilliers Volley", "Compétition indéterminée",
                "Terrains de beach de Courvilliers", "Filmer")));

        // Cut down to whole seconds because the saved date keeps only seconds: 5123 ms becomes
        // 5000, so a date saved in the same second is not earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        click(confirmation, R.id.buttonFilm);
        Match saved = AppSharedPreference.getMatch(context());
        assertEquals(id, saved.getId());
        long date = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").parse(saved.getDate()).getTime();
        assertTrue(date >= before && date <= System.currentTimeMillis());
        Intent tutorial = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(TutorialCameraActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(id, ((Match) tutorial.getSerializableExtra("match")).getId());

        AppSharedPreference.setFirstTimeCamera(context(), false);
        click(confirmation, R.id.buttonFilm);
        Intent camera = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(ContinuousCameraMatchActivity.class.getName(), camera.getComponent().getClassName());
        // The flags must be exactly these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, camera.getFlags());
        assertEquals("VB Saint-Aubin", ((Match) camera.getSerializableExtra("match")).getClub1());
    }
}
