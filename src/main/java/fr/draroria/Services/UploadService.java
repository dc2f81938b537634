/*
 * Tracks the videos being uploaded in a static list guarded by a ReentrantLock and deduplicated by
 * video name. Adding a video starts TransferService with that video, and removing the last one
 * stops the service. TransferService reads the list size for its notification and removes each
 * video when its upload ends. deleteVideoLocal rebuilds a local file's S3 URL from its name and
 * asks the status endpoint which server video it is. It then deletes the local file and, when a
 * match is found, the server record.
 */
package fr.draroria.Services;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.Initializer;
import fr.draroria.Models.Constants;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService {
    // -- Members --
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Static and shared with TransferService's callbacks; its entries are compared only by
     * getName().
     */
    private static ArrayList<Video> uploadingVideos = new ArrayList<>();


    public UploadService() {
    }

    /**
     * An instance entry point that simply delegates to the static, lock-guarded add.
     */
    public void createUploadTask(Video video) {
        addVideoUploading(video);
    }

    /**
     * A second call with a name already in the list does nothing, so the service is never started
     * twice for the same file. The service is started while the lock is held, keeping list and
     * start in step.
     */
    private static void addVideoUploading (Video video) {
        lock.lock();
        try {
        boolean found = false;
        for (Video vid: uploadingVideos) {
            if (vid.getName().equals(video.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            uploadingVideos.add(video);
            Intent serviceIntent = new Intent(Initializer.getAppContext(), TransferService.class);
            serviceIntent.putExtra(TransferService.INTENT_VIDEO, video);
            // On API 26 and above, a service started this way must call startForeground soon,
            // which TransferService does in both onCreate and onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Initializer.getAppContext().startForegroundService(serviceIntent); //Mandatory
            } else {
                Initializer.getAppContext().startService(serviceIntent);
            }
        }
        } finally {
            lock.unlock();
        }
    }

    public static void removeVideoUploading(Video video) {
        lock.lock();
        // The break right after remove ends the for-each before its iterator steps again, which
        // would otherwise throw ConcurrentModificationException.
        for (Video vid: uploadingVideos) {
            if (vid.getName().equals(video.getName())) {
                uploadingVideos.remove(vid);
                Log.e("VideoRemove", video.getName());
                break;
            }
        }
        // This is the only caller of stopServiceIfNoTasks, so the empty check always runs under
        // the lock.
        stopServiceIfNoTasks();
        lock.unlock();
    }

    public static int getUploadingVideosSize() {
        return uploadingVideos.size();
    }

    private static void stopServiceIfNoTasks () {
        if (uploadingVideos.size() == 0) {
            Intent serviceIntent = new Intent(Initializer.getAppContext(), TransferService.class);
            Initializer.getAppContext().stopService(serviceIntent);
        }
    }

    /**
     * A null or empty path returns without calling the listener. An existing path triggers the
     * status lookup, and a missing file reports onError.
     */
    public static void deleteVideoLocal(String pathFile, Video.deleteVideoUserListener listener) {
        if (pathFile != null && !pathFile.equals("")) {
            File file = new File(pathFile);
            if (file.exists()) {
                JSONArray videosDateToFetch = new JSONArray();
                String fileName = file.getName();
                // the file name holds the match id, the date and the author id, separated by '~'
                String[] videoParts = fileName.split("\\~");
                String _matchId = videoParts[0];
                String _dateRaw = videoParts[1];
                String _userId =  videoParts[3];

                String url;
                // A match id of "-1" marks freemode. For "-1~D~X~U" the URL ends in
                // "/public/videos/freemode/U/D/-1~D~X~U", mirroring TransferService's key under
                // the "public/" prefix.
                if (_matchId.equals("-1")) {
                    url = "https://s3.eu-west-3.amazonaws.com/" + Constants.bucketS3 + "/public/videos/freemode/" + _userId + "/" + _dateRaw + "/" + fileName;
                } else {
                    url = "https://s3.eu-west-3.amazonaws.com/" + Constants.bucketS3 + "/public/videos/matches/" + _matchId + "/" + _userId + "/" + _dateRaw + "/" + fileName;
                }
                videosDateToFetch.put(url);

                // The tag is unique to this URL, so forceCancel drops any earlier status request
                // still running for the same file before the new one is posted.
                final String idUploadToDelete = "idUploadToDelete" + url;

                String urlGetStatus = AppUtils.encodeUrl(Constants.urlRematch + "/videos/status");
                if (videosDateToFetch.length() > 0) {
                    AndroidNetworking.forceCancel(idUploadToDelete);
                    AndroidNetworking.post(urlGetStatus)
                            .setTag(idUploadToDelete)
                            .addJSONArrayBody(videosDateToFetch)
                            .setPriority(Priority.IMMEDIATE)
                            .build()
                            .getAsJSONArray(new JSONArrayRequestListener() {
                                @Override
                                public void onResponse(JSONArray response) {
                                    // An empty response ends without calling the listener and
                                    // without deleting the file.
                                    if (response.length() > 0) {
                                        String idVideo = null;
                                        for (int i = 0; i < response.length(); i++) {

                                            try {
                                                JSONObject videoRow = response.getJSONObject(i);
                                                String videoURL = videoRow.getString("videoURL");
                                                // Rows are matched by the date substring. Each
                                                // matching row deletes the file and sends its own
                                                // DELETE, so several matches mean several listener
                                                // calls.
                                                if (videoURL.contains(_dateRaw)) {
                                                    file.delete();
                                                    idVideo = videoRow.getString("id");
                                                    String urlDelete = Constants.urlRematch + "/videos/" + idVideo;
                                                    // A fresh id token is fetched for each delete and
                                                    // sent unchanged as the Authorization header.
                                                    User.getIdToken(new User.getIdTokenListener() {
                                                        @Override
                                                        public void onResponse(String token) {
                                                            AndroidNetworking.delete(urlDelete)
                                                                    .addHeaders("Authorization", token)
                                                                    .setPriority(Priority.IMMEDIATE)
                                                                    .build()
                                                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                                                        @Override
                                                                        public void onResponse(Response response) {
                                                                            Log.e("respDel", response.toString());
                                                                            // isSuccessful means an HTTP status from 200 to 299;
                                                                            // any other status reports onError even though the
                                                                            // local file is already gone.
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
                                                            // A token failure is logged and reported through
                                                            // onError, and the local file is already gone.
                                                            Log.e("deleteError : ", "getIdToken");
                                                            listener.onError();
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                // A malformed row is logged and skipped, and the
                                                // loop continues with the next one.
                                                Log.e("error parsing Json", "videoStatus - err : " + e.toString());
                                            }
                                        }
                                        // When no returned URL contains the date, only the local
                                        // file is removed and success is reported without any
                                        // server call.
                                        if (idVideo == null) {
                                            file.delete();
                                            listener.onResponse();
                                        }
                                    }
                                }
                                @Override
                                public void onError(ANError error) {
                                    // If the status request fails, onError is reported and the
                                    // local file is kept.
                                    Log.e("errorSGetStatus", String.valueOf(error.getMessage()));
                                    listener.onError();

                                }
                            });
                }

            } else {
                Log.e("errorFile", "NoExisting");
                listener.onError();

            }

        }
    }

}
