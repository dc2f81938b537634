package fr.draroria.Activities.MainScreens.Home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.AppTest;
import fr.draroria.Models.Match;
import fr.draroria.Models.Sport;
import fr.draroria.R;

import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTest {

    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static String newMatch(String place) throws Exception {
        JSONObject p = new JSONObject().put("club1ID", "us-st-aubin").put("club2ID", "fc-val-brenne").put("placeID", place);
        String[] id = new String[1];
        Match.addMatch(p, context(), true, new Match.addtMatchListener() {
            public void onResponse(String matchId) { id[0] = matchId; }
            public void onError() { id[0] = "ERR"; }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    @Test
    public void explore() throws Exception {
        signIn();
        Activity main = next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
        Sport.changeCurrentSport(main, "football");
        System.out.println("MATCH " + newMatch("stade-st-aubin"));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        pause(100);
        System.out.println("FOCUS " + main.hasWindowFocus());
        click(main, R.id.match_finder_center);
        pause(1000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(47.3941);
        l.setLongitude(0.6848);
        shadowOf(lm).simulateLocation(l);
        Activity search = next(main);
        pause(1000);
        System.out.println("TEXTS " + search.getClass() + texts(search.getWindow().getDecorView()));
        RecyclerView rv = search.findViewById(R.id.recycler_view);
        System.out.println("ROWS " + rv.getChildCount());
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity conf = next(search);
        System.out.println("TEXTS " + conf.getClass() + texts(conf.getWindow().getDecorView()));
        click(conf, R.id.buttonFilm);
        Activity cam = next(conf);
        pause(1000);
        System.out.println("TEXTS " + cam.getClass() + texts(cam.getWindow().getDecorView()));
    }
}
