package fr.draroria.Extensions.Firebase;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.AppTest;
import fr.draroria.TestInitializer;

import static org.junit.Assert.assertEquals;

public class ForceUpdateCheckerTest extends AppTest {
    public static final String STORE = "https://play.google.com/store/apps/details?id=fr.draroria";

    /** Puts the values in the server's Remote Config, then fetches and activates them as Initializer does. */
    public static void remoteConfig(String required, String version) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestInitializer.server.baseUrl() + "/remoteconfig").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, required)
                .put(ForceUpdateChecker.KEY_CURRENT_VERSION, version).put(ForceUpdateChecker.KEY_UPDATE_URL, STORE)
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // again until these values are the active ones (the start's own fetch may land in between)
        waitFor(() -> {
            Task<Void> fetch = config.fetch(0);
            waitFor(fetch::isComplete);
            config.activate();
            return config.getString(ForceUpdateChecker.KEY_CURRENT_VERSION).equals(version)
                    && config.getString(ForceUpdateChecker.KEY_UPDATE_REQUIRED).equals(required);
        });
    }

    /**
     * The values in the server's Remote Config, then the check MainActivity runs (the installed version is 3.64);
     * returns the store URLs it was asked to open.
     */
    private static List<String> check(String required, String version) throws Exception {
        remoteConfig(required, version);
        List<String> asked = new ArrayList<>();
        ForceUpdateChecker.with(context()).onUpdateNeeded(asked::add).check();
        return asked;
    }

    @After
    public void restoreTheSeedValues() throws Exception {
        check("false", "3.64");
    }

    @Test
    public void anOlderInstalledVersionIsAskedToUpdate() throws Exception {
        assertEquals(List.of(STORE), check("true", "3.100"));
        assertEquals(List.of(STORE), check("true", "4"));
    }

    @Test
    public void theSameOrANewerVersionIsNotAsked() throws Exception {
        assertEquals(List.of(), check("true", "3.64"));
        assertEquals(List.of(), check("true", "3.9"));
        assertEquals(List.of(), check("true", "3.63.9"));
    }

    @Test
    public void noUpdateIsAskedWhenNotRequired() throws Exception {
        assertEquals(List.of(), check("false", "9.0"));
    }
}
