package fr.draroria.Activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;
import fr.draroria.Models.Match;
import fr.draroria.R;

import static org.robolectric.Shadows.shadowOf;

public class MainScratchTest extends AppTest {

    static String match(String c1, String c2) throws Exception {
        JSONObject p = new JSONObject();
        p.put("club1ID", c1);
        p.put("club2ID", c2);
        String[] id = new String[1];
        Match.addMatch(p, context(), true, new Match.addtMatchListener() {
            @Override
            public void onResponse(String matchId) { id[0] = matchId; }
            @Override
            public void onError() { id[0] = "ERR"; }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    static void dump(String label, View v) {
        System.out.println("=== " + label + ": " + texts(v));
    }

    static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static java.util.List<String> rows(RecyclerView rv) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle(50);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            out.add(rv.getAdapter().getItemViewType(i) + ":" + (h == null ? "?" : texts(h.itemView)));
        }
        return out;
    }

    static View page(MainActivity main, int i) {
        return ((fr.draroria.Adapters.SmartFragmentStatePagerAdapter) main.viewPager.getAdapter()).getRegisteredFragment(main.viewPager, i).getView();
    }

    static View find(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { idle(200); Thread.sleep(100); }
    }

    @Test
    public void explore() throws Exception {
        String pseudo = signIn();
        String m = match("olympique-courvilliers", "as-marnay");
        long t0 = System.currentTimeMillis();
        uploadClip(pseudo, m, "point");
        uploadClip(pseudo, m, "wow");
        System.out.println("=== two uploads ms " + (System.currentTimeMillis() - t0));
        com.google.android.gms.tasks.Task<String> tok = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken();
        long end = System.currentTimeMillis() + 15000;
        while (!tok.isComplete() && System.currentTimeMillis() < end) { idle(200); Thread.sleep(100); }
        System.out.println("=== token complete " + tok.isComplete() + (tok.isComplete() ? " ok " + tok.isSuccessful() + " ex " + tok.getException() : ""));
        if (tok.getException() != null) tok.getException().printStackTrace(System.out);
    }
}
