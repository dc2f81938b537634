/*
 * Checks the search list's map row and its refresh. map builds dynamic proxies for the map
 * library's delegate interfaces; they record each call's arguments in mapCalls, and sent picks out
 * the single arguments of one type. This lets the test read the circle and markers the row asked
 * the map to draw. The other two tests use the refresh button with and without location permission
 * and read the rows the list then shows.
 */
package fr.draroria.Activities.SearchMatch;

import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzax;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.Adapters.SearchMatchesAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchMatchActivityTest extends MatchTestBase {
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Object[]> mapCalls = new ArrayList<>();  // the arguments of each call

    /**
     * What Google's map service supplies on a phone, reduced to recording the calls made on it: delegates for
     * the map and its factories (any interface a call returns is recorded the same way).
     */
    private <T> T map(Class<T> type) {
        // Each call's arguments are recorded, null for calls without arguments. An interface
        // return type gets a new recording proxy, a primitive gets its zero read from a
        // one-element array (int 0, boolean false), and void or a class gets null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mapCalls.add(args);
            Class<?> r = method.getReturnType();
            return r.isInterface() ? map(r) : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /**
     * Keeps only calls with exactly one argument of argType, in call order; calls without
     * arguments are skipped.
     */
    private List<Object> sent(Class<?> argType) {
        List<Object> out = new ArrayList<>();
        for (Object[] args : mapCalls) {
            if (args != null && args.length == 1 && argType.isInstance(args[0])) {
                out.add(args[0]);
            }
        }
        return out;
    }

    @Test
    public void theMapRowMarksTheMatchesWithinTenKilometresUntilInTwoHours() throws Exception {
        main("basketball");
        String here = match("bc-bourg", "es-chenes-basket", "salle-bourg", 0);
        // Created by the clubs in swapped order, 90 minutes ahead, so it still falls within two
        // hours.
        String later = match("es-chenes-basket", "bc-bourg", "gymnase-pontarlieu", 90 * MINUTE); // 4.2 km
        match("bc-bourg", "es-chenes-basket", "stade-des-chenes", 0); // 9 km
        // Three hours ahead at the same hall, beyond the two-hour window.
        match("bc-bourg", "es-chenes-basket", "salle-bourg", 3 * HOUR);
        grant(LOCATION);
        // Types 5, 3 and 4; the row at position 0, of type 5, is the one that holds the map.
        SearchMatchActivity screen = searchScreen(5, 3, 4);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        SearchMatchesAdapter.ViewHolder row = (SearchMatchesAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        // Recording delegates are handed to the factories' zza methods so the row can build camera
        // updates and marker icons without the real map service.
        CameraUpdateFactory.zza(map(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(map(com.google.android.gms.internal.maps.zze.class));
        // onMapReady is called directly with a map whose delegate records every call.
        row.onMapReady(new GoogleMap(map(IGoogleMapDelegate.class)));
        // The first single zzax argument the row gave the map is kept; its zza then receives the
        // wrapped position, at 47.348, the Bourg hall marker's latitude.
        zzax myLocation = (zzax) sent(zzax.class).get(0);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(47.348);
        l.setLongitude(0.6402);
        myLocation.zza(ObjectWrapper.wrap(l));
        // Waits for at least the three expected markers, then idles so that any later ones arrive
        // too.
        await(() -> sent(MarkerOptions.class).size() >= 3);
        idle(500);

        // The circle's radius must be exactly 1000 (delta 0).
        assertEquals(1000, ((CircleOptions) sent(CircleOptions.class).get(0)).getRadius(), 0);
        List<String> markers = new ArrayList<>();
        for (Object o : sent(MarkerOptions.class)) {
            MarkerOptions m = (MarkerOptions) o;
            // One string per marker, "title | snippet | latitude", for example ending "| 47.348".
            markers.add(m.getTitle() + " | " + m.getSnippet() + " | " + m.getPosition().latitude);
        }
        // the match in 3 hours is not marked; other tests' matches may be
        assertEquals(1, markers.stream().filter(m -> m.contains("Salle omnisports")).count());
        assertTrue(markers.toString(), markers.contains("BC BOURG - ES CHÊNES | Salle omnisports de Bourg-la-Vallée - "
                + hour(here) + " | 47.348"));
        assertTrue(markers.toString(), markers.contains("ES CHÊNES - BC BOURG | Gymnase des Tilleuls de Pontarlieu - "
                + hour(later) + " | 47.3619"));
        assertTrue(markers.toString(), markers.stream().anyMatch(m -> m.contains("Stade des Chênes"))); // 9 km
    }

    private static String hour(String matchId) throws Exception {
        // The server date turned into a local hour with ':' replaced by 'h', so a result of 14:30
        // becomes 14h30.
        return AppUtils.getServerDateToLocaleHour(server("/matches/" + matchId).getString("date")).replace(":", "h");
    }

    @Test
    public void refreshSearchesAgainFromANewFix() throws Exception {
        main("basketball");
        grant(LOCATION);
        // Types 5, 11 and 7: three fixed rows before any search result.
        SearchMatchActivity screen = searchScreen(5, 11, 7);
        // Created after the screen opened, so only the new search started by refresh can show it.
        match("bc-bourg", "es-chenes-basket", "terrains-courvilliers", -MINUTE);
        click(screen, R.id.refresh);
        // The fix comes after the click and is delivered to the search waiting for a position.
        fix(47.3905, 0.7401);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // More than the three fixed rows means results have arrived.
        await(() -> list.getAdapter().getItemCount() > 3);
        idle(500);
        assertTrue(rows(list).toString(), String.join("\n", rows(list)).contains("de basketball amateur trouvé"));
        assertTrue(rows(list).toString(), rows(list).stream().anyMatch(r -> r.contains("Terrains de beach de Courvilliers")));
    }

    @Test
    public void withoutLocationTheListAsksForItThenSearches() throws Exception {
        main("basketball");
        deny(LOCATION);
        // Permission denied, so refresh cannot search and the list shows its prompt rows.
        SearchMatchActivity screen = searchScreen(5, 11, 7);
        click(screen, R.id.refresh);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        idle(500);
        // Exactly two rows: the prompt, whose text includes a line break, and the add-a-match row.
        assertEquals(List.of("Active la géolocalisation ici\npour trouver ton match", "Ajoute ton match pour le filmer Ajouter un match"), rows(list));
        // Clicking the prompt asks for location; answer grants it and fix supplies the position
        // the search waits for.
        list.getChildAt(0).performClick();
        answer(screen, true);
        fix(47.30, 0.55);
        // Three rows, the second saying that no basketball match was found near the new position.
        await(() -> rows(list).size() == 3 && rows(list).get(1).startsWith("Aucun match de basketball"));
    }
}
