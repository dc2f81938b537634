package fr.draroria.Extensions.Firebase;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fr.draroria.BuildConfig;

/**
 * Asks for an update when Remote Config requires one and the installed version is older than the
 * current one it names. Until a fetch is activated, the defaults set in Initializer apply.
 */
public class ForceUpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder {
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder onUpdateNeeded(OnUpdateNeededListener listener) {
            onUpdateNeededListener = listener;
            return this;
        }

        public void check() {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (onUpdateNeededListener != null && remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)
                    && isOlder(BuildConfig.VERSION_NAME, remoteConfig.getString(KEY_CURRENT_VERSION))) {
                onUpdateNeededListener.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL));
            }
        }
    }

    /**
     * Compares dot-separated numbers one by one: "3.9" is older than "3.64", "3.64" is not older
     * than "1.0.0".
     */
    static boolean isOlder(String installed, String current) {
        String[] a = installed.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
