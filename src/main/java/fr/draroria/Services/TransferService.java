/*
 * Runs the foreground Android service that uploads one Video per start command to Amplify Storage
 * at the public access level. It tags each upload with metadata about the author, date, duration,
 * sport, action and optional match. A single notification id is reused, and its title shows
 * UploadService's in-progress count. UploadService adds each video to its list before starting
 * this service, so that count includes the video being handled. Success, failure and the skip of a
 * very short clip all report to VideoService and UploadService the same way. UploadService stops
 * the service once its list is empty.
 */
package fr.draroria.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageUploadFileOptions;

import fr.draroria.Extensions.Notifications.NotificationHelper;
import fr.draroria.Models.Video;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TransferService extends Service {

    /**
     * Shared by every upload's callbacks, which retitle and re-post the same notification under
     * NOTIFICATION_ID.
     */
    private NotificationCompat.Builder foregroundNotificationBuilder;
    private int NOTIFICATION_ID = 1;
    private NotificationManager nm;
    static final String INTENT_VIDEO = "video";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            nm = (NotificationManager) getSystemService("notification");

            foregroundNotificationBuilder = NotificationHelper.getForegroundNotificationBuilder(this, NOTIFICATION_ID,
                    "Tes vidéos sont en cours d'envoi !", "");
            // Both values zero with indeterminate set to true shows an endless progress bar
            // instead of a percentage.
            foregroundNotificationBuilder.setProgress(0, 0, true);
            // If building the notification throws, the catch only logs, and no foreground
            // notification is posted here.
            startForeground(NOTIFICATION_ID, foregroundNotificationBuilder.build());
        } catch (Exception ex) {
            Log.e("ServiceNotificationErr", "ServiceNotificationErr");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // startForeground is repeated on every command because onCreate runs only for the
            // first start of the service.
            startForeground(NOTIFICATION_ID, foregroundNotificationBuilder.build());
            Video video = (Video) intent.getSerializableExtra(INTENT_VIDEO);

            if (video != null) {
                // The duration string is parsed as milliseconds. "4500" goes to upload, while "80"
                // takes the delete branch below.
                if (Integer.parseInt(video.getVideoDurationMillis()) > 100) {
                    ObjectMetadata myObjectMetadata = new ObjectMetadata();
                    Map<String, String> map = new HashMap<>();
                    map.put("pseudo", video.getAuthorId());
                    map.put("date", video.getDate());
                    map.put("duration", video.getVideoDurationMillis());
                    map.put("sport", video.getTypeSport());
                    map.put("action", video.getAction());
                    // The match key is added only when the match id is non-empty, the same test
                    // getVideoS3Key uses to choose its path.
                    if (!video.getMatch_id().equals("")) {
                        map.put("match", video.getMatch_id());
                    }
                    map.put("infos", Build.MODEL + " " + "Android " + Build.VERSION.RELEASE + " " + "AppVersion 3.64");

                    StorageUploadFileOptions options = StorageUploadFileOptions.builder()
                            .metadata(map)
                            .accessLevel(StorageAccessLevel.PUBLIC)
                            .build();


                    File file = new File(video.getFilePath());
                    Log.e("StorageUpload", video.getName());
                    // The key is relative; with PUBLIC access, Amplify stores it under the
                    // "public/" prefix, which is the path UploadService.deleteVideoLocal rebuilds.
                    Amplify.Storage.uploadFile(getVideoS3Key(video),
                            file,
                            options,
                            progress -> {
                                // The percentage is only logged. The notification stays
                                // indeterminate and shows just the count of videos still
                                // uploading.
                                Log.e("MyAmplifyApp", "Fraction completed: " + (int)(progress.getFractionCompleted() * 100));
                                foregroundNotificationBuilder.setProgress(0, 0, true);
                                foregroundNotificationBuilder.setContentTitle("Tes vidéos sont en cours d'envoi ! " + "(" + String.valueOf(UploadService.getUploadingVideosSize()) + ")");
                                nm.notify(NOTIFICATION_ID, foregroundNotificationBuilder.build());

                            },
                            result -> {
                                Log.e("MyAmplifyApp", "Successfully uploaded: " + result.getKey());
                                // VideoService is told first, then the video leaves
                                // UploadService's list, and that removal stops the service when it
                                // was the last one.
                                VideoService.getInstance().uploadFinished(video);
                                UploadService.removeVideoUploading(video);
                                // Zero remaining clears the notification; otherwise the title is
                                // refreshed with the new count.
                                if (UploadService.getUploadingVideosSize() == 0) {
                                    nm.cancel(NOTIFICATION_ID);
                                } else {
                                    foregroundNotificationBuilder.setProgress(0, 0, true);
                                    foregroundNotificationBuilder.setContentTitle("Tes vidéos sont en cours d'envoi ! " + "(" + String.valueOf(UploadService.getUploadingVideosSize()) + ")");
                                    nm.notify(NOTIFICATION_ID, foregroundNotificationBuilder.build());
                                }

                            },
                            storageFailure -> {
                                Log.e("MyAmplifyApp", "Upload failed", storageFailure);
                                // A failure follows the same bookkeeping as success, so the video
                                // leaves the in-progress list either way and is not retried here.
                                VideoService.getInstance().uploadFinished(video);
                                UploadService.removeVideoUploading(video);
                                Log.e("MyAmplifyApp", "Upload failed" + " - uploading size : " + String.valueOf(UploadService.getUploadingVideosSize()));
                                if (UploadService.getUploadingVideosSize() == 0) {
                                    nm.cancel(NOTIFICATION_ID);
                                } else {
                                    foregroundNotificationBuilder.setProgress(0, 0, true);
                                    foregroundNotificationBuilder.setContentTitle("Tes vidéos sont en cours d'envoi ! " + "(" + String.valueOf(UploadService.getUploadingVideosSize()) + ")");
                                    nm.notify(NOTIFICATION_ID, foregroundNotificationBuilder.build());
                                }
                            }
                    );
                } else {
                    // si petite vidéo, dans ce cas je supprime le fichier et ne lance pas l'upload
                    File fdelete = new File(video.getFilePath());
                    // A short clip's file is deleted and still counted as finished, so the count
                    // and the service stop behave as for an upload.
                    if (fdelete.exists()) {
                        Log.e("deletevideoTransfer", video.getFilePath());
                        fdelete.delete();
                    }
                    VideoService.getInstance().uploadFinished(video);
                    UploadService.removeVideoUploading(video);
                    if (UploadService.getUploadingVideosSize() == 0) {
                        nm.cancel(NOTIFICATION_ID);
                    }
                }
            }
        }
        // START_NOT_STICKY stops the system from restarting the service after it is killed. The
        // null check above covers any start that has no intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On API 26 and above this removes the foreground state and its notification; on older
        // versions it stops the service outright.
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    /**
     * With match "m1", author "u2", date "d" and name "n.mp4" this gives
     * "videos/matches/m1/u2/d/n.mp4". An empty match id gives "videos/freemode/u2/d/n.mp4".
     */
    private static String getVideoS3Key(Video video) {
        if (!video.getMatch_id().equals("")) {
            return "videos/matches/" + video.getMatch_id() + "/" + video.getAuthorId() + "/" + video.getDate() + "/" + video.getName();
        }
        return "videos/freemode/" + video.getAuthorId() + "/" + video.getDate() + "/" + video.getName();
    }

}
