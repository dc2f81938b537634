// Stand-in for Médiamétrie eStat's streaming tagger: keeps the position callback, sends nothing and
// logs the playback events it is told.
package fr.mediametrie.mesure.library.android;

import android.util.Log;

public class EstatStreamingTagger {
    private final PositionCallback positionCallback;

    public enum StreamingType { REPLAY }

    public enum ConsentType { OPTIN }

    public enum StreamingEvent { STOP }

    public interface PositionCallback {
        int getPosition();
    }

    /** Levels and labels describing the stream; kept by the real service only. */
    public static class StreamingConfig {
        public void setLevel1(String value) { }

        public void setLevel2(String value) { }

        public void setLevel3(String value) { }

        public void setLevel4(String value) { }

        public void setLevel5(String value) { }

        public void setMediaGenre(String value) { }

        public void setMediaProvider(String value) { }

        public void setProbeEnabled(boolean enabled) { }

        public void setConsentString(String value) { }
    }

    EstatStreamingTagger(PositionCallback positionCallback) {
        this.positionCallback = positionCallback;
    }

    public PositionCallback getPositionCallback() {
        return positionCallback;
    }

    public void notifyEvent(StreamingEvent event) {
        Log.d("Estat", event + " at " + positionCallback.getPosition() + " s");
    }

    public void setNewLevel1(String value) { }

    public void setNewLevel2(String value) { }

    public void setNewLevel3(String value) { }

    public void setNewLevel4(String value) { }

    public void setNewLevel5(String value) { }

    public void setNewLevel6(String value) { }

    public void onActivityPause() { }

    public void onActivityResume() { }

    public void stop() { }

    public void disable() { }
}
