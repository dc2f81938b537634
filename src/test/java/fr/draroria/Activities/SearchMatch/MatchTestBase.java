package fr.draroria.Activities.SearchMatch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.AppTest;
import fr.draroria.Models.Match;
import fr.draroria.Models.Sport;
import fr.draroria.TestInitializer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The matches' tests: a signed-in user who chose a sport, matches made as the app makes them, the phone's
 * permissions and position (Robolectric's location manager; Google Play services' fused provider gives its
 * last fix, as on a phone).
 */
@Config(shadows = MatchTestBase.PlayServicesLocation.class)
public abstract class MatchTestBase extends AppTest {
    protected static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE;
    protected static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The main screen as the launcher opens it for a new user who then picked the sport, in front. */
    protected static MainActivity main(String sportId) {
        signIn();
        MainActivity main = (MainActivity) next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
        Sport.changeCurrentSport(main, sportId);
        return focus(main);
    }

    /** The window focus the system gives the activity in front (the finder shows its results only then). */
    protected static <T extends Activity> T focus(T a) {
        a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        idle(10);
        return a;
    }

    protected static void grant(String... permissions) {
        shadowOf((Application) context()).grantPermissions(permissions);
    }

    protected static void deny(String... permissions) {
        shadowOf((Application) context()).denyPermissions(permissions);
    }

    /** The user's answer to the latest permission request of the activity, delivered as the system does. */
    protected static void answer(Activity a, boolean granted) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // the system's permission dialog, started last
        shadowOf(a).getNextStartedActivity();
        int[] results = new int[r.requestedPermissions.length];
        if (granted) {
            grant(r.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        idle(200);
    }

    /** The phone at this point: its last fix, also delivered to the single-update requests waiting for one. */
    protected static void fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(lm).simulateLocation(l);
    }

    /** A server date, offset from now. */
    protected static String date(long offset) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * A match of the two clubs at the place (null: none), starting offset ms from now, in the competition if one
     * is given, created through Match.addMatch.
     */
    protected static String match(String club1, String club2, String place, long offset, String... competition) throws Exception {
        JSONObject p = new JSONObject().put("club1ID", club1).put("club2ID", club2).put("date", date(offset));
        if (place != null) {
            p.put("placeID", place);
        }
        if (competition.length > 0) {
            p.put("competitionID", competition[0]);
        }
        String[] id = new String[1];
        Match.addMatch(p, context(), true, new Match.addtMatchListener() {
            public void onResponse(String matchId) { id[0] = matchId; }
            public void onError() { id[0] = "error"; }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    /** A server resource read without the app. */
    protected static JSONObject server(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(TestInitializer.server.baseUrl() + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The tutorial video (a sport's or "skills") once the app has fetched it whole into filesDir/tutorials. */
    protected static File tutorial(String name) throws Exception {
        File f = new File(context().getFilesDir(), "tutorials/tutorial_" + name + ".mp4");
        long size = new URL(TestInitializer.server.baseUrl() + "/tutos-app/" + f.getName()).openConnection().getContentLengthLong();
        await(() -> f.length() == size);
        return f;
    }

    /** Runs the main looper's due tasks and animation frames for that long (fake time, a frame at a time). */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    /** Like waitFor, while the app's delayed tasks and animations come due. */
    protected static void await(BooleanSupplier condition) {
        waitFor(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    /** The rows the list shows, each as its visible texts. */
    protected static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join(" ", texts(list.getChildAt(i))));
        }
        return out;
    }

    /** The list of matches showing fixed rows of these types, as the finder sends them. */
    protected static SearchMatchActivity searchScreen(int... types) {
        ArrayList<Match> rows = new ArrayList<>();
        for (int type : types) {
            Match m = new Match();
            m.setId(type == 3 ? "0" : "-1");
            m.setType(type);
            rows.add(m);
        }
        return start(SearchMatchActivity.class, new Intent(context(), SearchMatchActivity.class).putExtra("matchs", rows));
    }

    /** Types and ids of a list of rows as the screens build them, e.g. "5:-1". */
    protected static List<String> types(List<Match> matches) {
        List<String> out = new ArrayList<>();
        for (Match m : matches) {
            out.add(m.getType() + ":" + m.getId());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    protected static ArrayList<Match> rowsSent(Intent intent) {
        return (ArrayList<Match>) intent.getSerializableExtra("matchs");
    }

    /** Taps the view showing this text. */
    protected static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            v.performClick();
            idle(10);
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Google Play services' part on a phone: the fused provider's last fix is the location manager's. */
    @Implements(FusedLocationProviderClient.class)
    public static class PlayServicesLocation {
        @Implementation
        protected Task<Location> getLastLocation() {
            LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
            return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }
}
