// Stand-in for Firebase Remote Config: in-app defaults, and on fetch the values of
// GET {replacement.server}/remoteconfig, in use once activated. Without that property a fetch fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> active = new ConcurrentHashMap<>();
    private volatile Map<String, String> fetched;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** No cache is kept, so every fetch asks the server whatever the expiration given. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        String server = System.getProperty("replacement.server");
        if (server == null) return Tasks.forException(new IOException("replacement.server is not set"));
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        Thread thread = new Thread(() -> {
            try (Response response = CLIENT.newCall(new Request.Builder().url(server + "/remoteconfig").build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                JSONObject json = new JSONObject(response.body().string());
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.getString(key));
                }
                fetched = values;
                result.setResult(null);
            } catch (Exception e) {
                result.setException(e);
            }
        }, "FirebaseRemoteConfig");
        thread.setDaemon(true);
        thread.start();
        return result.getTask();
    }

    /** Puts the last fetched values in use; false when nothing new was fetched. */
    public Task<Boolean> activate() {
        Map<String, String> values = fetched;
        fetched = null;
        if (values == null) return Tasks.forResult(false);
        active.clear();
        active.putAll(values);
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Arrays.asList("1", "true", "t", "yes", "y", "on").contains(getString(key).toLowerCase(Locale.ROOT));
    }
}
