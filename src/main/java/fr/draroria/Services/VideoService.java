/*
 * Moves locally recorded videos to the server through a polling loop guarded by one shared lock.
 * Each check gathers match and private videos from local storage and posts their S3 names to a
 * status endpoint. The reply puts each video in one of three cases: it needs uploading, it is
 * uploaded but its stream is not ready, or its stream is ready. Videos to upload are handed to
 * UploadService and tracked by name in an uploading list, then moved to an uploaded list until
 * stream URLs arrive, at which point the local file is deleted and an "uploaded" broadcast carries
 * the result. A Timer repeats the check, and checkState sets its period; the checks do nothing
 * until startService has set the active flag.
 */
package fr.draroria.Services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Initializer;
import fr.draroria.Models.Constants;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoService {

    //Global
    private static VideoService INSTANCE;
    /**
     * Static lock guarding both lists, the timer and the counter. It is reentrant, so a method
     * holding it may call another that locks again, as streamProcessFinished does with
     * removeUploadedVideo.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Static flag that checkLocalVideos and checkVideosStatus test first, returning without work
     * while it is false.
     */
    private static boolean serviceIsActive = false;

    /**
     * Videos handed to UploadService but not yet reported by the server, matched by name, so that
     * a second upload task for the same file is not started.
     */
    private ArrayList<Video> uploadingVideos = new ArrayList<>();
    /**
     * Videos the server knows about whose stream is not ready yet; while this list is non-empty,
     * checkState polls every 12 s instead of 60 s.
     */
    private ArrayList<Video> uploadedVideos = new ArrayList<>();

    private Timer mTimer;
    private VideosState state = VideosState.pause;
    /**
     * Recordings not yet queued for upload. While it is above zero, a status request is sent even
     * with no local videos and the short polling period is kept.
     */
    private int nbVideoRecordedReadyForUpload = 0;

    //Upload
    private UploadService uploadService = new UploadService();

    // Singleton => One instance for all the application
    private VideoService() {
    }

    /**
     * Creates the single instance lazily, rechecking inside the class monitor so that two threads
     * racing here build only one.
     */
    public static VideoService getInstance() {
        if (INSTANCE == null) {
            synchronized (VideoService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VideoService();
                }
            }
        }
        return INSTANCE;
    }

    //Service management
    public void startService() {
        lock.lock();
        try {

            // A second start does nothing; a fresh start resets the pending count and runs the
            // first check at once rather than waiting for the timer.
            if (!serviceIsActive) {
                Log.e("Rematch", "startService");
                nbVideoRecordedReadyForUpload = 0;
                serviceIsActive = true;
                checkLocalVideos();
            }
        } finally {
            lock.unlock();
        }
    }

    public void stopService() {
        lock.lock();
        try {

            // Cancels future timer runs; does nothing if the service is already stopped.
            if (serviceIsActive) {
                Log.e("Rematch", "stopService");
                if (mTimer != null) mTimer.cancel();
                serviceIsActive = false;
            }
        } finally {
            lock.unlock();
        }

    }

    public void restartService() {
        // Releases one hold of the lock if the calling thread owns it, then cancels any in-flight
        // status request by its tag before forcing a stop and calling startService for a fresh
        // start.
        if (lock.isHeldByCurrentThread()) lock.unlock();
        AndroidNetworking.cancel("updateUpload");

        if (serviceIsActive) {
            if (mTimer != null) mTimer.cancel();
            serviceIsActive = false;
        }
        startService();
    }

    //LOCAL VIDEO CHECKER
    private void checkLocalVideos() {
        if (serviceIsActive) {
            // Both branches gather the same lists; when upload is limited to Wi-Fi and Wi-Fi is
            // down, a one-minute retry is scheduled instead of a check.
            if (!AppSharedPreference.UploadOnlyWifi(Initializer.getAppContext())) {
                if (mTimer != null) mTimer.cancel();

                // The two lists are filled in step, matches before private videos, so entry i of
                // the server reply maps back to listVideos.get(i).
                ArrayList<String> fileNames = new ArrayList<>();
                ArrayList<Video> listVideos = new ArrayList<>();
                for (Video video : User.getVideosMatchesLocalUser(Initializer.getAppContext())) {
                    listVideos.add(video);
                    fileNames.add(video.getUrlS3());
                }
                for (Video video : User.getVideosPrivateLocalUser(Initializer.getAppContext())) {
                    listVideos.add(video);
                    fileNames.add(video.getUrlS3());
                }

                // With nothing local and no pending recordings, no request is sent and the timer
                // cancelled above is not re-armed, so polling resumes only through
                // newVideoRecorded or a restart.
                if (listVideos.size() > 0 || nbVideoRecordedReadyForUpload > 0)
                    checkVideosStatus(fileNames, listVideos);

            } else {
                ConnectivityManager conn = (ConnectivityManager) Initializer.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfoWifi.isConnected()) {
                    if (mTimer != null) mTimer.cancel();

                    ArrayList<String> fileNames = new ArrayList<>();
                    ArrayList<Video> listVideos = new ArrayList<>();
                    for (Video video : User.getVideosMatchesLocalUser(Initializer.getAppContext())) {
                        listVideos.add(video);
                        fileNames.add(video.getUrlS3());
                    }
                    for (Video video : User.getVideosPrivateLocalUser(Initializer.getAppContext())) {
                        listVideos.add(video);
                        fileNames.add(video.getUrlS3());
                    }

                    if (listVideos.size() > 0 || nbVideoRecordedReadyForUpload > 0) {
                        checkVideosStatus(fileNames, listVideos);
                    }
                } else {
                    if (mTimer != null) mTimer.cancel();
                    mTimer = new Timer();
                    // Retries after 60000 ms and every 60000 ms after that, each run taking the
                    // lock before checking again.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            lock.lock();
                            try {
                                checkLocalVideos();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }, 1 * 60 * 1000L, 1 * 60 * 1000L);
                }
            }
        }
    }

    //Video status  checker
    private void checkVideosStatus(ArrayList<String> fileNames, ArrayList<Video> videos) {
        if (serviceIsActive) {

            // Cancels any earlier status request still under this tag, so that only the latest
            // reply is processed; the cancelled one ends in onError, which ignores it.
            AndroidNetworking.cancel("updateUpload");

            state = VideosState.processing;
            String url = AppUtils.encodeUrl(Constants.urlRematch + "/videos/status");

            final JSONArray videosName = new JSONArray();
            for (String s : fileNames) {
                videosName.put(s);
            }

            // Each request gets its own client, with 20 s connect and read timeouts and a 12 s
            // write timeout.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            AndroidNetworking.post(url).setTag("updateUpload").addJSONArrayBody(videosName).setPriority(Priority.IMMEDIATE)
                    .setOkHttpClient(okHttpClient).build()
                    .getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray response) {

                            Log.e("checkVideosStatus", response.toString());
                            // Entries are read by position against the submitted names. A null
                            // entry requests an upload. An object without videoURL gets its file
                            // deleted and its tracking dropped. An object with non-null nativeURL
                            // and streamURL means the stream is ready. Any other object leaves the
                            // video in the uploaded list for the next check.
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        // org.json's NULL sentinel reports itself equal to null,
                                        // so this catches JSON null entries.
                                        if (response.get(i).equals(null)) {
                                            askUploadIfNeeded(videos.get(i));
                                        } else {
                                            // Moves the video out of the uploading list before its
                                            // fields are inspected, whichever case follows.
                                            videoUploaded(videos.get(i));
                                            JSONObject object = response.getJSONObject(i);
                                            if (!object.has("videoURL")) {
                                                deleteLocalVideo(videos.get(i));
                                                removeUploadedVideo(videos.get(i));
                                            } else if (!object.isNull("nativeURL") && !object.isNull("streamURL")) {
                                                Video result = videos.get(i);
                                                String streamURL = object.getString("streamURL");
                                                // getString throws JSONException if thumbnailURL, id
                                                // or date is missing; the catch below skips only
                                                // this entry and the loop goes on.
                                                String thumbnailURL = object.getString("thumbnailURL");
                                                String id = object.getString("id");
                                                String date = object.getString("date");

                                                result.setUri(Uri.parse(streamURL));
                                                result.setThumbnailUri(Uri.parse(thumbnailURL));
                                                result.setDate(date);
                                                result.setNode_id(id);

                                                streamProcessFinished(result);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("errorServiceUploadPars", e.getMessage());
                                    }
                                }
                            }

                            // Re-arms the timer after every reply, including an empty one.
                            checkState();
                        }

                        @Override
                        public void onError(ANError error) {
                            // Cancelled requests, for example those superseded by a newer check or
                            // by restartService, do not re-arm the timer; other failures re-arm it
                            // so polling continues.
                            if (!error.getErrorDetail().toLowerCase().contains("cancel")) checkState();
                            Log.e("errorServiceUpload", error.getErrorDetail());
                        }
                    });
        }
    }

    private void checkState() {
        try {
            // Waits up to 20 s for the lock; if it is not obtained, the service is restarted
            // rather than leaving the timer unarmed.
            if (lock.tryLock(20000, TimeUnit.MILLISECONDS)) {
                try {
                    state = uploadedVideos.isEmpty() ? VideosState.pause : VideosState.waitStream;
                    // For example, with no uploaded videos and a count of 0 the state is pause and
                    // the period 60000 ms; with one video waiting for its stream, or a count of 1,
                    // it is 12000 ms.
                    int time = state != VideosState.waitStream && nbVideoRecordedReadyForUpload == 0 ? 60000 : 12000;
                    Log.e("timer", String.valueOf(time));

                    if (mTimer != null) mTimer.cancel();
                    mTimer = new Timer();
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            lock.lock();
                            try {
                                checkLocalVideos();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }, time, time);
                } finally {
                    lock.unlock();
                }

            } else {
                restartService();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //UPLOAD MANAGEMENT
    public void newVideoRecorded() {
        lock.lock();
        Log.e("newVideoRecorded", "newVideoRecorded");
        try {
            // Each recording raises the count and triggers an immediate check, so the new file's
            // name is sent at once and the short period holds until it is queued.
            nbVideoRecordedReadyForUpload++;
            checkLocalVideos();
        } finally {
            lock.unlock();
        }
    }

    private void askUploadIfNeeded(Video video) {
        lock.lock();
        try {
            boolean isUploading = false;
            for (Video uploadingVideo : uploadingVideos) {
                if (uploadingVideo.getName().equals(video.getName())) {
                    isUploading = true;
                    break;
                }
            }
            boolean isUploaded = false;
            for (Video uploadedVideo : uploadedVideos) {
                if (uploadedVideo.getName().equals(video.getName())) {
                    isUploaded = true;
                    break;
                }
            }

            File file = new File(video.getFilePath());

            // An upload starts only if the name is in neither list and the file exists on disk, so
            // repeated null replies during an upload create no duplicate task.
            if (!isUploading && !isUploaded && file.exists()) {

                uploadingVideos.add(video);
                uploadService.createUploadTask(video);
                Log.e("Taskadding : ", video.getName());
                // Each queued upload uses up one pending recording; the count stops at zero, so 0
                // stays 0 and 2 becomes 1.
                nbVideoRecordedReadyForUpload = nbVideoRecordedReadyForUpload == 0 ? 0 : nbVideoRecordedReadyForUpload - 1;
            }

        } finally {
            lock.unlock();
        }
    }

    public void uploadFinished(Video video) {
        // Remove the video from the uploading list after 10 s
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    for (Video uploadingVideo : uploadingVideos) {
                        if (uploadingVideo.getName().equals(video.getName())) {
                            uploadingVideos.remove(uploadingVideo);
                            // The break right after removing keeps the for-each iterator from
                            // advancing over the changed list.
                            break;
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        }, 10000);

    }

    /**
     * Moves a video from the uploading list to the uploaded list, adding it at most once per name.
     */
    private void videoUploaded(Video video) {
        lock.lock();
        try {
            for (Video uploadingVideo : uploadingVideos) {
                if (uploadingVideo.getName().equals(video.getName())) {
                    uploadingVideos.remove(uploadingVideo);
                    break;
                }
            }

            boolean isUploaded = false;
            for (Video uploadedVideo : uploadedVideos) {
                if (uploadedVideo.getName().equals(video.getName())) {
                    isUploaded = true;
                    break;
                }
            }

            if (!isUploaded) uploadedVideos.add(video);

        } finally {
            lock.unlock();
        }
    }

    private void removeUploadedVideo(Video video) {
        lock.lock();
        try {
            for (Video uploadedVideo : uploadedVideos) {
                if (uploadedVideo.getName().equals(video.getName())) {
                    uploadedVideos.remove(uploadedVideo);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs once the stream is ready: it stops tracking the video, deletes its file and broadcasts
     * a one-element JSON array under the action "uploaded" with the extra "resultValue".
     */
    private void streamProcessFinished(Video video) {
        lock.lock();
        try {
            // Takes the lock again while it is already held here, which the reentrant lock allows.
            removeUploadedVideo(video);

            deleteLocalVideo(video);

            JSONObject streamObject = new JSONObject();
            try {
                streamObject.put("nativeURL", video.getUrlS3());
                streamObject.put("streamURL", video.getUri());
                streamObject.put("filename", video.getName());
                streamObject.put("thumbnailURL", video.getThumbnailUri());
                streamObject.put("id", video.getNode_id());
                streamObject.put("date", video.getDate());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArrayResult = new JSONArray();
            jsonArrayResult.put(streamObject);

            Intent in = new Intent("uploaded");
            in.putExtra("resultValue", jsonArrayResult.toString());
            Initializer.getAppContext().sendBroadcast(in);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Looks in the final video folder first, then the private folder, and deletes by file name; a
     * file missing from both is ignored, and delete's result is not checked.
     */
    private static void deleteLocalVideo(Video video) {
        File file = new File(User.getFinalVideoFolder(Initializer.getAppContext()).getPath() + "/" + video.getName());
        if (file.exists()) {
            file.delete();
        } else {
            file = new File(User.getPrivateVideoFolder(Initializer.getAppContext()).getPath() + "/" + video.getName());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Works apart from the polling loop: it fetches an ID token, then sends DELETE
     * /videos/{node_id} with the token as the Authorization header. The listener gets onResponse
     * only for a successful status, and onError for any other status, a network failure or a token
     * failure.
     */
    public static void deleteVideoServer(final Context context, final Video video, final Video.deleteVideoUserListener listener) {
        final String urlDelete = Constants.urlRematch + "/videos/" + video.getNode_id();

        User.getIdToken(new User.getIdTokenListener() {

            @Override
            public void onResponse(String idToken) {
                AndroidNetworking.delete(urlDelete)
                        .addHeaders("Authorization", idToken)
                        .setPriority(Priority.IMMEDIATE).build()
                        .getAsOkHttpResponse(new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                Log.e("respDel", response.toString());
                                if (response.isSuccessful()) {
                                    listener.onResponse();
                                } else {
                                    listener.onError();
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.e("ErrorDeleteVideoServer", String.valueOf(error.getMessage()));
                                listener.onError();
                            }
                        });
            }

            @Override
            public void onError() {
                listener.onError();
                // On a token failure it also shows a toast, posted to the main looper so that it
                // is shown from the UI thread.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
    }
}
