// Stand-in for Médiamétrie eStat (audience measurement): measures nothing, only logs.
package fr.mediametrie.mesure.library.android;

import android.content.Context;
import android.util.Log;

public class Estat {

    public static void init(Context context, boolean debug) {
        Log.d("Estat", "audience measurement stand-in: nothing is sent");
    }

    public static EstatStreamingTagger getStreaming(String serial, String contentId, int pollingPercent, String url, int durationSeconds,
                                                    EstatStreamingTagger.StreamingType type, EstatStreamingTagger.PositionCallback positionCallback,
                                                    Object player, EstatStreamingTagger.StreamingConfig config,
                                                    EstatStreamingTagger.ConsentType consent) {
        Log.d("Estat", "streaming session " + contentId + " " + url + " " + durationSeconds + " s");
        return new EstatStreamingTagger(positionCallback);
    }
}
