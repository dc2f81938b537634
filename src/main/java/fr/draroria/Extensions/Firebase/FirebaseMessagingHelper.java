package fr.draroria.Extensions.Firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import fr.draroria.AppSharedPreference;

/**
 * Push topics: one per sport (the stored current sport) and one for every user of the app.
 */
public class FirebaseMessagingHelper {

    private static final String GLOBAL_TOPIC = "global";

    private static String sportTopic(Context context) {
        return "sport_" + AppSharedPreference.getSportId(context);
    }

    /**
     * Does nothing while no sport is chosen.
     */
    public static void subscribeCurrentSportTopic(Context context) {
        if (!AppSharedPreference.getSportId(context).equals("")) {
            FirebaseMessaging.getInstance().subscribeToTopic(sportTopic(context));
        }
    }

    /**
     * Called before the current sport changes, so the topic left is the old sport's.
     */
    public static void unsubscribeSportTopic(Context context) {
        if (!AppSharedPreference.getSportId(context).equals("")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(sportTopic(context));
        }
    }

    public static void subscribeToGlobalAppTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(GLOBAL_TOPIC);
    }
}
