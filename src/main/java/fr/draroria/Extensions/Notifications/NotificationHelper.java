package fr.draroria.Extensions.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds the silent progress notifications of uploads and downloads, on their own channel.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "transfers";

    /**
     * The caller posts the notification under notificationId, updating the returned builder.
     */
    public static NotificationCompat.Builder getForegroundNotificationBuilder(Context context, int notificationId, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating an existing channel again does nothing.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Envois et téléchargements", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }
}
