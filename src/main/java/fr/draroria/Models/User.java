/*
 * Holds one user's profile and gathers static helpers that load it from the backend, store it in
 * AppSharedPreference, and turn the stored JSON lists into Video rows. getUserObject parses a
 * details payload and saveUserPreferences writes it out. Later calls such as getCurrentUserFollow,
 * followAuthor, setUserLike and setFollowClub parse those stored strings again, so they show the
 * last saved details. Authenticated requests first get a Cognito ID token through getIdToken and
 * send it as the Authorization header. Local video listings scan folders under the app's external
 * files directory, using static arrays that the CheckAndSort methods fill just before each scan.
 */
package fr.draroria.Models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens;
import com.amplifyframework.core.Amplify;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.bumptech.glide.Glide;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Initializer;
import fr.draroria.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance carries one parsed profile; the static members read user data only through the
 * getters of a User they are given or build, or from AppSharedPreference.
 */
public class User implements Serializable {

    /**
     * Backend user ID, separate from the username; getUserObject fills it from userID, and the
     * local video scans compare file names against the stored copy.
     */
    private String userId;
    /**
     * Follower count kept as text: getUserObject reads it as an int and converts it with
     * String.valueOf, so it holds a decimal string such as "42".
     */
    private String nbFollowers;
    /**
     * Display name: preferredUsername when present, otherwise the userID, so a User built by
     * getUserObject never has it null.
     */
    private String username;
    /**
     * Level read from the payload's level field; the card and name helpers at the end map values 1
     * to 7 and fall back to a default for any other value.
     */
    private int userLevel;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    private static final long serialVersionUID = -7060210546556866481L;

    /**
     * Raw arrays from the details payload, kept as JSONArray so saveUserPreferences can store them
     * with toString and the lookup helpers can parse them back with new JSONArray.
     */
    private JSONArray likeArray;
    private JSONArray favoriteArray;
    private JSONArray followClubArray;
    private JSONArray followAuthorArray;

    /**
     * Shared scan results: each CheckAndSort call overwrites its array, and the matching
     * getVideos...LocalUser method walks it right after, so that call order must be kept and a
     * scan in between would change what a listing walks.
     */
    private static File[] pathsPrivate;
    private static File[] pathsFinal;

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setNbFollowers(String nbFollowers) {
        this.nbFollowers = nbFollowers;
    }

    public String getNbFollowers() {
        return this.nbFollowers;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getUserLevel() {
        return this.userLevel;
    }

    public void setUserLikeArray(JSONArray likeArray) {
        this.likeArray = likeArray;
    }

    public JSONArray getUserLikeArray() {
        return this.likeArray;
    }

    public void setUserFollowClubArray(JSONArray followClubArray) {
        this.followClubArray = followClubArray;
    }

    public JSONArray getUserFollowClubArray() {
        return this.followClubArray;
    }

    public void setUserFollowAuthorArray(JSONArray followAuthorArray) {
        this.followAuthorArray = followAuthorArray;
    }

    public JSONArray getUserFollowAuthorArray() {
        return this.followAuthorArray;
    }

    public void setUserFavoriteArray(JSONArray favoriteArray) {
        this.favoriteArray = favoriteArray;
    }

    public JSONArray getUserFavoriteArray() {
        return this.favoriteArray;
    }

    /**
     * Parent of the private and final folders; a child name with a leading slash is joined under
     * the parent by the File constructor, not resolved from the filesystem root.
     */
    public static File getVideoFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "/videos");
    }

    /**
     * Scanned by getVideosPrivateLocalUser; nothing here creates this folder, so
     * CheckAndSortPrivateVideoFiles reports a missing folder as zero files.
     */
    public static File getPrivateVideoFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "/videos/prive");
    }

    /**
     * Scanned by getVideosMatchesLocalUser, with the same missing-folder rule through
     * CheckAndSortFinalVideoFiles.
     */
    public static File getFinalVideoFolder(Context context) {
        return new File(context.getExternalFilesDir(null), "/videos/final");
    }
    /**
     * Fetches the current Amplify auth session and passes the user pool ID token to the listener.
     * The session is cast to AWSCognitoAuthSession, so this relies on the Cognito auth plugin.
     * Both the FAILURE branch and a fetch error call onError, which carries no detail; the cause
     * is only logged.
     */
    public static void getIdToken(getIdTokenListener listener) {
        Amplify.Auth.fetchAuthSession(
                result -> {
                    AWSCognitoAuthSession session = (AWSCognitoAuthSession) result;
                    // The identity ID outcome picks the branch, while the token itself comes from
                    // the user pool tokens of the same session.
                    switch (session.getIdentityId().getType()) {
                        case SUCCESS:
                            // Callers put this raw ID token string into the Authorization header
                            // as is, with no scheme prefix added.
                            listener.onResponse(((AWSCognitoUserPoolTokens) session.getUserPoolTokens().getValue()).getIdToken());
                            break;
                        case FAILURE:
                            listener.onError();
                            Log.e("AuthQuickStartGetToken", "IdentityId not present because: " + session.getIdentityId().getError().toString());
                    }
                },
                error -> {
                    Log.e("AmplifyQuickstart", error.toString());
                    listener.onError();
                }
        );
    }

    /**
     * Builds a User from a details payload. The four arrays are required: a missing key makes
     * getJSONArray throw, and the whole parse fails with JSONException. A missing userID,
     * nbFollowers or level fails the same way.
     */
    public static User getUserObject(JSONObject jsonObject) throws JSONException {
        JSONArray likesJA = jsonObject.getJSONArray("likes");
        JSONArray followClubJA = jsonObject.getJSONArray("follow_clubs");
        JSONArray followAuthorJA = jsonObject.getJSONArray("follow_authors");
        JSONArray favoriteJA = jsonObject.getJSONArray("favorites");
        String username = "";
        // isNull is also true for an absent key, so a payload without preferredUsername falls back
        // to userID; {"userID":"u1","preferredUsername":null} gives username "u1".
        if(!jsonObject.isNull("preferredUsername")){
            username = jsonObject.getString("preferredUsername");
        }else{
            username = jsonObject.getString("userID");
        }
        String userID = jsonObject.getString("userID");
        // getInt accepts a number or a numeric string, so both 12 and "12" end up stored as the
        // text "12".
        String nbFollowers = String.valueOf(jsonObject.getInt("nbFollowers"));
        int userLevel = jsonObject.getInt("level");

        User user = new User();
        user.setUserLikeArray(likesJA);
        user.setUserFollowClubArray(followClubJA);
        user.setUserFollowAuthorArray(followAuthorJA);
        user.setUserFavoriteArray(favoriteJA);
        user.setNbFollowers(nbFollowers);
        user.setUsername(username);
        user.setUserId(userID);
        user.setUserLevel(userLevel);

        return user;
    }

    /**
     * Writes every field of user to AppSharedPreference, with the arrays as JSON text. It expects
     * a User from getUserObject, since a null array would throw on toString. The stored strings
     * are what the lookup and listing helpers below parse later.
     */
    public static void saveUserPreferences(Context context, User user){
        AppSharedPreference.setUserId(context, user.getUserId());
        AppSharedPreference.setUserName(context, user.getUsername());
        AppSharedPreference.saveLikeUser(context, user.getUserLikeArray().toString());
        AppSharedPreference.saveFollowClub(context, user.getUserFollowClubArray().toString());
        AppSharedPreference.saveFollowAuthor(context, user.getUserFollowAuthorArray().toString());
        AppSharedPreference.saveFavUser(context, user.getUserFavoriteArray().toString());
        AppSharedPreference.saveNbFollowersUser(context, user.getNbFollowers());
        AppSharedPreference.saveLevelUser(context, user.getUserLevel());
    }

    /**
     * Turns each club object into a type 21 Video row, in input order; an empty array gives an
     * empty list. A missing idSport, idClub, name (when no alias is used) or nbFollowers throws,
     * and the caller gets no list at all.
     */
    public static ArrayList<Video> getUserClubsFollowed(JSONArray clubsFollowed) throws JSONException {

        String typeSport = "";
        String clubId = "";
        String logo = "";
        String clubName = "";
        String nbFollowers = "";
        ArrayList<Video> videos = new ArrayList<>();
        for (int i = 0; i < clubsFollowed.length(); i++) {
            JSONObject club = clubsFollowed.getJSONObject(i);
            typeSport = club.getString("idSport");
            clubId = club.getString("idClub");
            // A null, absent or empty alias falls back to name; alias "" with name "Stade" gives
            // the row the name "Stade".
            if(!club.isNull("alias") && !club.getString("alias").equals("")){
                clubName = club.getString("alias");
            }else{
                clubName = club.getString("name");
            }
            nbFollowers = club.getString("nbFollowers");

            // An empty or null logoURL falls back to the bundled resource URI, so every row gets a
            // logo URI to load.
            if(!club.isNull("logoURL") && !club.getString("logoURL").equals("")){
                logo = club.getString("logoURL");
            }else{
                // default club logo bundled in the app resources
                logo = "android.resource://fr.draroria/2131231103";
            }
            Video video = new Video();
            video.setClub1(clubName);
            video.setTypeSport(typeSport);
            // The club ID goes into both node_id and club1Id, so code reading either field finds
            // the club.
            video.setNode_id(clubId);
            video.setClub1Id(clubId);
            video.setLogo1Uri(Uri.parse(logo));
            video.setNbFollowers(nbFollowers);
            video.setType(21);
            videos.add(video);
        }

        return videos;

    }

    /**
     * Turns each followed author into a type 23 row with ID, preferred username, follower count,
     * video count and level. All five keys are required; one missing key throws and the caller
     * gets no list.
     */
    public static ArrayList<Video> getUserAuthorsFollowed(JSONArray authorsFollowed) throws JSONException {

        String authorId = "";
        String authorUsername = "";
        String nbFollowers = "";
        String nbVideosUploaded = "";
        // Only a starting value; each row reads the author's own level before the row is built.
        int authorLevel = 1;
        ArrayList<Video> videos = new ArrayList<>();
        for (int i = 0; i < authorsFollowed.length(); i++) {
            JSONObject author = authorsFollowed.getJSONObject(i);
            authorId = author.getString("idUserAuthor");
            authorUsername = author.getString("authorPreferredUsername");
            nbFollowers = author.getString("nbFollowers");
            nbVideosUploaded = author.getString("nbVideos");
            authorLevel = author.getInt("level");
            Video video = new Video();
            video.setAuthorId(authorId);
            video.setAuthorUsername(authorUsername);
            video.setNbFollowers(nbFollowers);
            video.setNbVideos(nbVideosUploaded);
            video.setAuthorLevel(authorLevel);
            video.setType(23);
            videos.add(video);
        }

        return videos;

    }

    /**
     * Reloads the signed-in user's details by the stored username, then parses and saves them
     * before calling onResponse, so the listener sees preferences that are already fresh. A parse
     * failure is only logged and calls neither listener method. A request error calls onError and
     * shows a toast.
     */
    public static void getCurrentUserDetails(Context context, getCurrentUserDetailsListener listener) {

        // The path uses the username stored in AppSharedPreference, not the user ID, so a username
        // must already be stored.
        String currentUserDetailsURL = Constants.urlRematch + "/users/" + AppSharedPreference.getUserName(context) + "/details";


        AndroidNetworking.get(currentUserDetailsURL)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respuserinfo", response.toString());

                        User user;
                        try {
                            user = User.getUserObject(response);
                            // Saving before the callback is what followAuthor relies on: its
                            // follow and unfollow callbacks fire only after this refresh has
                            // rewritten the stored follow lists.
                            User.saveUserPreferences(context, user);
                            listener.onResponse(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("userdetailserrorParsing", String.valueOf(e.getMessage()));
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("respuserdetailserror", String.valueOf(anError.getErrorCode()));
                        listener.onError(anError);
                        // Toast needs a thread with a looper, so posting to the main looper shows
                        // it whatever thread this callback runs on.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });
    }

    /**
     * Listener for getUserDetails; onError gets the networking error, while a parse failure calls
     * neither method.
     */
    public interface getUserDetailsListener {
        void onResponse(User user);
        void onError(ANError anError);
    }


    /**
     * Same request as getCurrentUserDetails but for any username: nothing is saved and no toast is
     * shown. A parse failure is only printed and calls neither listener method.
     */
    public static void getUserDetails(String username, getUserDetailsListener listener) {

        String currentUserDetailsURL = Constants.urlRematch + "/users/" + username + "/details";
        Log.e("urlDetails", currentUserDetailsURL);
        AndroidNetworking.get(currentUserDetailsURL)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respDetails", response.toString());

                        User user;
                        try {
                            user = User.getUserObject(response);
                            listener.onResponse(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("respuserdetailserror", anError.getErrorDetail());
                        listener.onError(anError);

                    }
                });
    }

    /**
     * Implemented inline by each request here that sends an Authorization header.
     */
    public interface getIdTokenListener {
        void onResponse(String token);
        void onError();
    }

    public interface getCurrentUserDetailsListener {
        void onResponse(User user);

        void onError(ANError anError);
    }

    public interface socialSignUpListener {
        void onResponse();
        void onError();
    }

    /**
     * Posts params with a fresh ID token. Only status 200 counts as success: a 201 or 204 still
     * reaches onError, as does a token failure or a transport error.
     */
    public static void completeSocialSignUp(JSONObject params, socialSignUpListener listener){

        getIdToken(new getIdTokenListener() {
            @Override
            public void onResponse(String token) {
                AndroidNetworking.post(Constants.urlRematch + "/users/complete-signup")
                        .setPriority(Priority.HIGH)
                        .addHeaders("Authorization", token)
                        .addJSONObjectBody(params)
                        .setUserAgent(AppUtils.getUserAgent( ))
                        .build()
                        .getAsOkHttpResponse(new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                Log.e("completeSignUp", response.toString());
                                // A strict equality test, not a 2xx range check, decides success
                                // here.
                                if(response.code() == 200){
                                    listener.onResponse();
                                }else{
                                    listener.onError();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.e("completeSignUpErr", String.valueOf(anError.getResponse()));
                                listener.onError();
                            }
                        });
            }

            @Override
            public void onError() {
                listener.onError();
            }
        });


    }

    /**
     * Listener for getMatchesUser; onError receives only a message string.
     */
    public interface getMatchesUserListener {
        void onResponse(ArrayList<Video> videosList);

        void onError(String errMessage);
    }

    /**
     * Queries the matches endpoint built from params and turns each item into a type 9 row with
     * action "summary". A response without items reaches onError. An item that fails to parse is
     * skipped, so three items with one bad one give a list of two.
     */
    public static void getMatchesUser(Context context,JSONObject params, getMatchesUserListener listener) {

        String urlApi = AppUtils.formatUrlQueries(params,"matches");

        AndroidNetworking.get(urlApi)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .setTag("searchMatchesWithVideos")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseObject) {
                        Log.e("respUserMatches", responseObject.toString());
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = responseObject.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        ArrayList<Video> videosList = new ArrayList<>();

                        // Each item has its own try, so one bad item does not drop the items
                        // before or after it.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject matchJSON = jsonArray.getJSONObject(i);
                                Video match = Match.getMatchVideoObject(matchJSON);
                                match.setAction("summary");
                                match.setType(9);
                                videosList.add(match);

                            } catch (JSONException e) {

                                Log.e("error parsing Json", "searchMatch");
                            }
                        }
                        listener.onResponse(videosList);

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("error searchMatches", String.valueOf(error.getMessage()));
                        listener.onError(error.getMessage());
                    }
                });
    }

    /**
     * Listener for getMatchNotUploaded; a parse failure and a request error both arrive as onError
     * with a message.
     */
    public interface getMatchNotUploadedUserListener {
        void onResponse(Video match);
        void onError(String errMessage);
    }

    /**
     * Fetches one match and turns it into a local, not yet uploaded row (type 8, node id "0"). The
     * row points at uriFile and filePath and is authored by the stored user. A parse failure
     * reaches onError, as a request error does.
     */
    public static void getMatchNotUploaded(Context context,String matchId, Uri uriFile,String actionType,String filePath, getMatchNotUploadedUserListener listener) {

        String urlApi = Constants.urlRematch + "/matches/" +matchId;
        AndroidNetworking.get(urlApi)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseObject) {
                        Log.e("respGetMatchUpl", responseObject.toString());
                        try {
                            // Match.getMatchVideoObject builds the base row from the payload; each
                            // setter below then overwrites that field with local values.
                            Video match = Match.getMatchVideoObject(responseObject);
                            match.setAction(actionType);
                            match.setAuthorUsername(AppSharedPreference.getUserName(context));
                            match.setAuthorLevel(AppSharedPreference.retreiveLevelUser(context));
                            match.setUri(uriFile);
                            match.setFilePath(filePath);
                            match.setIsLocal(true);
                            // The action, author fields, file location and local flag all come
                            // from the arguments and preferences, not from the server payload.
                            match.setNode_id("0");
                            match.setType(8);
                            listener.onResponse(match);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error parsing Json", "getMatch");
                            listener.onError(e.getMessage());
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorGetMatch", String.valueOf(error.getMessage()));
                        listener.onError(error.getMessage());
                    }
                });
    }

    /**
     * Listener for getPrivateVideosUser; onError receives only a message string.
     */
    public interface getPrivateVideosUserListener {
        void onResponse(ArrayList<Video> privateVideos);

        void onError(String errMessage);
    }

    /**
     * Fetches the videos endpoint built from params and maps each item through
     * Video.getVideoObject to a type 11 row. A response without items reaches onError, and items
     * that fail to parse are skipped.
     */
    public static void getPrivateVideosUser(JSONObject params, getPrivateVideosUserListener listener) {

        String urlApi = AppUtils.formatUrlQueries(params, "videos");

        AndroidNetworking.get(urlApi)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .setTag("searchVideosPrivate")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseObject) {
                        Log.e("searchprivatevideouser", responseObject.toString());
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = responseObject.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        ArrayList<Video> videosList = new ArrayList<>();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject videoJSON;
                                try {
                                    videoJSON = jsonArray.getJSONObject(i);
                                    Video video = Video.getVideoObject(videoJSON);
                                    video.setType(11);
                                    videosList.add(video);

                                } catch (JSONException e) {

                                    Log.e("error parsing Json", "searchVideo");
                                }
                            }
                        }
                        listener.onResponse(videosList);

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("error searchMatches", String.valueOf(error.getMessage()));
                        listener.onError(error.getMessage());
                    }
                });

    }

    /**
     * Lists the signed-in user's finished match clips from the final folder, oldest first as
     * sorted by CheckAndSortFinalVideoFiles. It runs on the calling thread and opens each matching
     * file to read its duration, so its cost grows with the number of files.
     */
    public static ArrayList<Video> getVideosMatchesLocalUser(Context context) {
        ArrayList<Video> videosList = new ArrayList<>();
        // The count call also refreshes pathsFinal; the loop depends on it, since without it the
        // array would hold an older scan or null.
        if (CheckAndSortFinalVideoFiles(context) != 0) {

            for (int i = 0; i < pathsFinal.length; i++)  {
                String path = pathsFinal[i].getPath();
                File file = new File(path);
                try {
                    String fileName = file.getName();
                    // Names are expected as match~date~action~author~sport.ext. For example,
                    // "m1~d1~goal~u1~rugby.mp4" gives matchId "m1", date "d1", action "goal",
                    // author "u1", and, once the last four characters are cut, sport "rugby".
                    String[] splittedName = fileName.split("\\~");
                    String matchId = splittedName[0];
                    String date = splittedName[1];
                    String videoAction = splittedName[2];
                    String authorUUID = splittedName[3];
                    // Files by another author are skipped but kept on disk; only the signed-in
                    // user's clips become rows.
                    if(authorUUID.equals(AppSharedPreference.getUserId(context))){
                        String fileSport = splittedName[4];
                        // Cutting four characters matches a three-letter extension with its dot,
                        // such as ".mp4"; a part shorter than four characters throws and leads to
                        // the delete below.
                        String typeSport = fileSport.substring(0, fileSport.length() - 4);
                        Uri localVideoUri = Uri.fromFile(file);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        String time;
                        try {
                            retriever.setDataSource(path);
                            // The duration comes back as text in milliseconds, and the finally
                            // block releases the retriever even when reading fails.
                            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } finally {
                            retriever.release();
                        }
                        // Builds the public S3 object URL the clip maps to under
                        // videos/matches/match/author/date/name in Constants.bucketS3; nothing is
                        // uploaded here.
                        String s3UrlPublicMatch = "https://s3.eu-west-3.amazonaws.com/" + Constants.bucketS3 + "/public/videos/matches/" + matchId +"/" + authorUUID + "/" + date + "/" + fileName;

                        Video match = new Video();
                        match.setMatch_id(matchId);
                        match.setDate(date);
                        match.setAuthorLevel(AppSharedPreference.retreiveLevelUser(context));
                        match.setAction(videoAction);
                        match.setAuthorId(AppSharedPreference.getUserId(context));
                        match.setAuthorUsername(AppSharedPreference.getUserName(context));
                        match.setTypeSport(typeSport);
                        match.setName(fileName);
                        match.setUri(localVideoUri);
                        match.setThumbnailUri(localVideoUri);
                        match.setUrlS3(s3UrlPublicMatch);
                        match.setFilePath(file.getPath());
                        match.setHitCount("0");
                        // Type 4 marks a finished match clip on the device; its hit count and
                        // popularity start at zero.
                        match.setType(4);
                        match.setIsLocal(true);
                        match.setVideoDurationMillis(time);
                        match.setVideoDuration(AppUtils.getTimeMillisToLocaleMinute(time));
                        match.setPopularity(0.0);
                        videosList.add(match);
                    }
                } catch (Exception e) {
                    file.delete();
                }
            }
        }
        return videosList;
    }

    /**
     * Same scan for free mode clips in the private folder. Rows get type 12, an empty match ID,
     * and an S3 URL under videos/freemode/author/date/name instead of a match path.
     */
    public static ArrayList<Video> getVideosPrivateLocalUser(Context context) {
        ArrayList<Video> videosList = new ArrayList<>();
        if (CheckAndSortPrivateVideoFiles(context) != 0) {
            for (int i = 0; i < pathsPrivate.length; i++)  {
                String path = pathsPrivate[i].getPath();
                File file = new File(path);
                try {
                    String fileName = file.getName();
                    String[] splittedName = fileName.split("\\~");
                    String freeModeVideoId = splittedName[0];
                    String date = splittedName[1];
                    String videoAction = splittedName[2];
                    String authorUUID = splittedName[3];
                    if(authorUUID.equals(AppSharedPreference.getUserId(context))){
                        String fileSport = splittedName[4];
                        String typeSport = fileSport.substring(0, fileSport.length() - 4);
                        Uri localVideoUri = Uri.fromFile(file);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();
                        String s3UrlPublicPrivate = "https://s3.eu-west-3.amazonaws.com/" + Constants.bucketS3 + "/public/videos/freemode" + "/" + authorUUID + "/" + date + "/" + fileName;

                        Video freeModeVideo = new Video();
                        freeModeVideo.setDate(date);
                        // An empty match ID tells these rows apart from match clips, which keep
                        // the first name part there.
                        freeModeVideo.setMatch_id("");
                        freeModeVideo.setAction(videoAction);
                        freeModeVideo.setAuthorId(AppSharedPreference.getUserId(context));
                        freeModeVideo.setAuthorUsername(AppSharedPreference.getUserName(context));
                        freeModeVideo.setAuthorLevel(AppSharedPreference.retreiveLevelUser(context));
                        freeModeVideo.setName(fileName);
                        freeModeVideo.setTypeSport(typeSport);
                        freeModeVideo.setUri(localVideoUri);
                        freeModeVideo.setThumbnailUri(localVideoUri);
                        freeModeVideo.setUrlS3(s3UrlPublicPrivate);
                        freeModeVideo.setFilePath(file.getPath());
                        freeModeVideo.setHitCount("0");
                        freeModeVideo.setType(12);
                        freeModeVideo.setIsLocal(true);
                        freeModeVideo.setVideoDurationMillis(time);
                        freeModeVideo.setVideoDuration(AppUtils.getTimeMillisToLocaleMinute(time));
                        freeModeVideo.setPopularity(0.0);
                        videosList.add(freeModeVideo);
                    }
                } catch (Exception e) {
                    file.delete();
                }
            }
        }
        return videosList;
    }

    /**
     * Refreshes pathsFinal with the final folder's entries sorted by last modified time, oldest
     * first, and returns how many there are. It returns 0 if the folder is missing or cannot be
     * listed, and in the second case pathsFinal becomes null. listFiles returns every entry,
     * subfolders included.
     */
    public static int CheckAndSortFinalVideoFiles(Context context) {
        File videoFolder = User.getFinalVideoFolder(context);
        if (videoFolder.exists()) {
            pathsFinal = videoFolder.listFiles();
            if (pathsFinal != null) {
                Arrays.sort(pathsFinal, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Long.compare gives the order without the overflow a subtraction cast to
                        // int could give on large timestamps.
                        return Long.compare(f1.lastModified(), f2.lastModified());
                    }
                });
                return pathsFinal.length;
            }
        }
        return 0;
    }

    /**
     * Same as CheckAndSortFinalVideoFiles but for the private folder and pathsPrivate.
     */
    public static int CheckAndSortPrivateVideoFiles(Context context) {
        File videoFolder = User.getPrivateVideoFolder(context);
        if (videoFolder.exists()) {
            pathsPrivate = videoFolder.listFiles();
            if (pathsPrivate != null) {
                Arrays.sort(pathsPrivate, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f1.lastModified(), f2.lastModified());
                    }
                });
                return pathsPrivate.length;
            }
        }
        return 0;
    }


    /**
     * Listener shared by getUserfollow and getCurrentUserFollow; onError carries no detail.
     */
    public interface getUserFollowListener {
        void onResponse(ArrayList<Video> videosList);
        void onError();
    }


    /**
     * Builds the follow list for any user from a fresh details request. The order is: a type 20
     * header only if there are clubs, then the club rows, a type 22 header only if there are
     * authors, then the author rows. Two clubs and one author give types 20, 21, 21, 22, 23.
     */
    public static void getUserfollow(String username, getUserFollowListener listener) {

        String currentUserDetailsURL = Constants.urlRematch + "/users/" + username + "/details";


        AndroidNetworking.get(currentUserDetailsURL)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<Video> videosList = new ArrayList<>();

                        try {
                            User user = User.getUserObject(response);
                            videosList.addAll(User.getUserClubsFollowed(user.getUserFollowClubArray()));
                            if(videosList.size()>0){
                                Video videoClubFollowed = new Video();
                                videoClubFollowed.setAuthorUsername(username);
                                videoClubFollowed.setType(20);
                                // The club header goes in at index 0, ahead of the club rows that
                                // were added just before it.
                                videosList.add(0,videoClubFollowed);
                            }
                            if(user.getUserFollowAuthorArray().length()>0){
                                Video videoAuthorFollowed = new Video();
                                videoAuthorFollowed.setAuthorUsername(username);
                                videoAuthorFollowed.setType(22);
                                videosList.add(videoAuthorFollowed);
                            }

                            videosList.addAll(User.getUserAuthorsFollowed(user.getUserFollowAuthorArray()));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error parsing Json", "userFollow");
                        }
                        listener.onResponse(videosList);

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("respuserdetailserror", String.valueOf(anError.getMessage()));
                        listener.onError();

                    }
                });
    }

    /**
     * Same layout as getUserfollow but built from stored preferences, synchronously on the calling
     * thread, with the stored username on both headers. A stored value that fails to parse calls
     * onError, and then onResponse with the rows built before the failure.
     */
    public static void getCurrentUserFollow(Context context, getUserFollowListener listener) {

        ArrayList<Video> videosList = new ArrayList<>();

        try {

            videosList.addAll(User.getUserClubsFollowed(new JSONArray(AppSharedPreference.retreiveFollowClub(context))));
            if(videosList.size()>0){
                Video videoClubFollowed = new Video();
                videoClubFollowed.setAuthorUsername(AppSharedPreference.getUserName(context));
                videoClubFollowed.setType(20);
                videosList.add(0,videoClubFollowed);
            }
            JSONArray usersFollowingJA = new JSONArray(AppSharedPreference.retreiveFollowAuthor(context));
            if(usersFollowingJA.length()>0){
                Video videoAuthorFollowed = new Video();
                videoAuthorFollowed.setAuthorUsername(AppSharedPreference.getUserName(context));
                videoAuthorFollowed.setType(22);
                videosList.add(videoAuthorFollowed);
            }
            videosList.addAll(User.getUserAuthorsFollowed(usersFollowingJA));

        } catch (JSONException e) {
            listener.onError();
        }
        listener.onResponse(videosList);

    }

    public interface getCurrentUserFavoriteListener {
        void onResponse(ArrayList<Video> videosList);
        void onError();
    }

    /**
     * Builds rows from the stored favorites through Video.getFavoritesObjects, synchronously. As
     * in getCurrentUserFollow, a parse failure calls onError and then onResponse, here with an
     * empty list.
     */
    public static void getCurrentUserFavorite(Context context, getCurrentUserFavoriteListener listener) {

        ArrayList<Video> videosList = new ArrayList<>();

        try {

            videosList.addAll(Video.getFavoritesObjects(new JSONArray(AppSharedPreference.retreiveFavUser(context))));

        } catch (JSONException e) {
            listener.onError();
        }
        listener.onResponse(videosList);

    }


    public interface getFollowersCountUserListener {
        void onResponse(String followersCount);
        void onError();
    }


    /**
     * Fetches a user's details only to report nbFollowers as text; a parse failure is only printed
     * and calls neither listener method.
     */
    public static void getFollowersCount(String username, getFollowersCountUserListener listener) {

        String currentUserDetailsURL = Constants.urlRematch + "/users/" + username + "/details";


        AndroidNetworking.get(currentUserDetailsURL)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            User user = User.getUserObject(response);
                            listener.onResponse(user.getNbFollowers());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("respuserdetailserror", String.valueOf(anError.getMessage()));
                        listener.onError();

                    }
                });
    }

    public interface getVideosCountUserListener {
        void onResponse(String videosCount);
        void onError();
    }

    /**
     * Reads totalItems from the videos query built from params and reports it as text, for example
     * "7"; a missing or non-numeric totalItems calls neither listener method.
     */
    public static void getVideosCount(JSONObject params, getVideosCountUserListener listener) {

        String urlApi = AppUtils.formatUrlQueries(params, "videos");


        AndroidNetworking.get(urlApi)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseObject) {

                        try {
                            int videosCount = responseObject.getInt("totalItems");
                            listener.onResponse(String.valueOf(videosCount));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorGetVideosCount", String.valueOf(error.getMessage()));
                        listener.onError();
                    }
                });
    }

    public interface getMatchesCountUserListener {
        void onResponse(String matchesCount);
        void onError();
    }

    /**
     * Same as getVideosCount but against the matches query built from params.
     */
    public static void getMatchesCount(JSONObject params, getMatchesCountUserListener listener) {

        String urlApi = AppUtils.formatUrlQueries(params, "matches");

        AndroidNetworking.get(urlApi)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseObject) {

                        try {
                            int matchesCount = responseObject.getInt("totalItems");
                            listener.onResponse(String.valueOf(matchesCount));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorGetMatchesCount", String.valueOf(error.getMessage()));
                        listener.onError();
                    }
                });
    }

    /**
     * Registers a push token with the backend when the app context reports a network. A token
     * fetch failure does nothing, and the server's answer is only logged, so no result reaches the
     * caller.
     */
    public static void sendFirebaseToken(String token) {
        if (AppUtils.isNetworkAvailable(Initializer.getAppContext())) {

            getIdToken(new getIdTokenListener() {
                @Override
                public void onResponse(String idToken) {

                    String url = Constants.urlRematch + "/users/token";
                    JSONObject params = new JSONObject();
                    try {
                        // With a null token, put removes the key instead of throwing, so the body
                        // goes out without a token field.
                        params.put("token", token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("token", "sending push token");
                    AndroidNetworking.post(url)
                            .addHeaders("Authorization", idToken)
                            .addJSONObjectBody(params)
                            .setPriority(Priority.MEDIUM)
                            .setUserAgent(AppUtils.getUserAgent())
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Log.e("respToken", response.toString());
                                }

                                @Override
                                public void onError(ANError error) {
                                    Log.e("errorRespToken", error.toString());
                                }
                            });

                }

                @Override
                public void onError() {

                }
            });

        }
    }

    public interface checkPseudoAvailabilityListener {
        void onResponse(Boolean isAvailable);

        void onError();
    }

    /**
     * Asks the server whether the name in pseudo is free. isAvailable is read as text, so true and
     * "true" both count. A missing key, or any value other than true or false, calls neither
     * listener method.
     */
    public static void checkPseudoAvailability(JSONObject pseudo, checkPseudoAvailabilityListener listener) {
        AndroidNetworking.post(Constants.urlRematch + "/users/checkusername")
                .setTag("checkPseudo")
                .addJSONObjectBody(pseudo)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseJSON) {
                        try {
                            String isAvailaibility = responseJSON.getString("isAvailable");
                            // The two checks are separate ifs, but a value can match only one of
                            // them, so at most one callback fires.
                            if(isAvailaibility.equals("true")){
                                listener.onResponse(true);
                            }
                            if(isAvailaibility.equals("false")){
                                listener.onResponse(false);
                            }

                        } catch (JSONException e) {
                            Log.e("errorParsing", "CheckPseudo");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorCheckPseudo", error.toString());
                        listener.onError();
                    }
                });
    }

    public interface checkMailAvailabilityListener {
        void onResponse(Boolean isAvailable);

        void onError();
    }

    /**
     * Same protocol as checkPseudoAvailability, against the email check endpoint and with the same
     * log tags.
     */
    public static void checkMailAvailability(JSONObject mail, checkMailAvailabilityListener listener) {
        AndroidNetworking.post(Constants.urlRematch + "/users/checkemail")
                .setTag("checkMail")
                .addJSONObjectBody(mail)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent( ))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject responseJSON) {
                        try {
                            String isAvailaibility = responseJSON.getString("isAvailable");
                            if(isAvailaibility.equals("true")){
                                listener.onResponse(true);
                            }
                            if(isAvailaibility.equals("false")){
                                listener.onResponse(false);
                            }

                        } catch (JSONException e) {
                            Log.e("errorParsing", "CheckPseudo");
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorCheckPseudo", error.toString());
                        listener.onError();
                    }
                });
    }

    /**
     * PATCHes the user's emailOptIn flag with a fresh ID token. Success, failure and a token error
     * are all only logged.
     */
    public static void setNewsLetterConsentement(String userId, boolean newsletter) {
        getIdToken(new getIdTokenListener() {
            @Override
            public void onResponse(String idToken) {
                String url = Constants.urlRematch + "/users/" + userId;
                JSONObject params = new JSONObject();
                try {
                    params.put("emailOptIn", newsletter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AndroidNetworking.patch(url)
                        .addJSONObjectBody(params)
                        .addHeaders("Authorization", idToken)
                        .setPriority(Priority.IMMEDIATE)
                        .setUserAgent(AppUtils.getUserAgent( ))
                        .build()
                        .getAsOkHttpResponse(new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                Log.e("setNewsLetter", response.toString());
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.e("setNewsLetterError", String.valueOf(error.getMessage()));
                            }
                        });
            }

            @Override
            public void onError() {
                Log.e("setNewsLetterError", "setNewsLetterError");
            }
        });


    }

    /**
     * goFollow and goUnfollow fire before any network call; followOnResponse and
     * unfollowOnResponse fire only after a 200 and a successful details reload.
     */
    public interface followAuthorListener {
        void onError();
        void followOnResponse();
        void unfollowOnResponse();
        void goFollow();
        void goUnfollow();
    }

    /**
     * Toggles following idUserAuthor based on the stored follow list, not on the server's state.
     * goUnfollow or goFollow fires at once; after a 200 the details are reloaded and saved, then
     * unfollowOnResponse or followOnResponse fires. Any other status or a request error calls
     * onError and shows a toast.
     */
    public static void followAuthor(Context context,String idUserAuthor, followAuthorListener listener) {
        // Returns with no callback at all for a null ID or the literal text "null".
        if (idUserAuthor == null || idUserAuthor.equals("null")) {
            return;
        }
        // A call made while a request tagged followAuthor is in flight returns without any
        // callback.
        if (AndroidNetworking.isRequestRunning("followAuthor")) {
            return;
        }
        try {
            JSONArray followArray = new JSONArray(AppSharedPreference.retreiveFollowAuthor(context));
            Boolean followed = false;
            for (int j = 0; j < followArray.length(); j++) {
                JSONObject followObject = followArray.getJSONObject(j);
                // Matches on idUserAuthor in the stored objects; one match is enough to treat the
                // author as followed.
                if (followObject.getString("idUserAuthor").equals(idUserAuthor)) {
                    followed = true;
                    break;
                }
            }
            if (followed) {
                // unfollow author
                listener.goUnfollow();

                // The same URL serves both actions: DELETE here unfollows, and the POST below
                // follows.
                String urlFollow = Constants.urlRematch + "/users/" + idUserAuthor + "/follow";
                getIdToken(new getIdTokenListener() {
                    @Override
                    public void onResponse(String token) {
                        AndroidNetworking.delete(urlFollow)
                                .addHeaders("Authorization", token)
                                .setPriority(Priority.HIGH)
                                .setUserAgent(AppUtils.getUserAgent( ))
                                .setTag("followAuthor")
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.code() == 200) {
                                            // The reload rewrites the stored follow list, so the
                                            // next toggle and setFollowAuthor see the new state. A
                                            // failed reload reports onError after the request
                                            // itself returned 200, and getCurrentUserDetails shows
                                            // its own toast too.
                                            getCurrentUserDetails(context, new getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.unfollowOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError err) {
                                                    listener.onError();
                                                }
                                            });
                                        } else {
                                            listener.onError();
                                            Handler mainHandler = new Handler(Looper.getMainLooper());
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        listener.onError();
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });

                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });

            } else {
                // follow author
                listener.goFollow();

                String urlFollow = Constants.urlRematch + "/users/" + idUserAuthor + "/follow";
                getIdToken(new getIdTokenListener() {
                    @Override
                    public void onResponse(String token) {
                        AndroidNetworking.post(urlFollow)
                                .addHeaders("Authorization", token)
                                .setPriority(Priority.HIGH)
                                .setUserAgent(AppUtils.getUserAgent( ))
                                .setTag("followAuthor")
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        // As in the unfollow branch, only exactly 200 leads to the
                                        // reload; any other status goes to onError with a toast.
                                        if (response.code() == 200) {
                                            getCurrentUserDetails(context, new getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.followOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError err) {
                                                    listener.onError();
                                                }
                                            });
                                        } else {
                                            listener.onError();
                                            Handler mainHandler = new Handler(Looper.getMainLooper());
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        listener.onError();
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });


            }
        } catch (JSONException e) {
            // A stored follow list that fails to parse ends the call here with no callback.
            e.printStackTrace();
        }
    }

    /**
     * Shows whether videoId is in the stored like list: a match shows the done icon with "Vidéo
     * envoyée !", otherwise the submit icon with "Proposer". A null context returns at once, and a
     * list that fails to parse leaves both views unchanged.
     */
    public static void setUserLike(Context context, ImageView imageView,
                                   TextView buttonText, String videoId, String text) {
        if (context == null) {
            return;
        }
        try {

            JSONArray likeArray = new JSONArray(AppSharedPreference.retreiveLikeUser(context));
            Boolean liked = false;
            for (int j = 0; j < likeArray.length(); j++) {
                JSONObject likeObject = likeArray.getJSONObject(j);
                if (likeObject.getString("idVideo").equals(videoId)) {
                    liked = true;
                    break;
                }
            }
            if (liked) {
                // Glide is bound to the application context, so the load is not tied to an
                // activity's lifecycle.
                Glide.with(context.getApplicationContext()).load(R.drawable.ic_done).into(imageView);
                imageView.setColorFilter(context.getResources().getColor(R.color.dark_blue));
                buttonText.setText("Vidéo envoyée !");
            }else{
                Glide.with(context.getApplicationContext()).load(R.drawable.ic_submit).into(imageView);
                imageView.setColorFilter(context.getResources().getColor(R.color.dark_blue));
                buttonText.setText("Proposer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the favorite icon only when id is not in the stored favorites. For a stored favorite
     * the image view keeps whatever drawable it already shows.
     */
    public static void setUserFavorite(Context context, ImageView imageView, String id) {
        try {
            JSONArray favArray = new JSONArray(AppSharedPreference.retreiveFavUser(context));
            Boolean faved = false;
            for (int j = 0; j < favArray.length(); j++) {
                JSONObject favObject = favArray.getJSONObject(j);
                if (favObject.getString("idVideo").equals(id)) {
                    faved = true;
                    break;
                }
            }
            if (!faved) {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the content of followButton with the unfollow layout when id is in the stored
     * follow list, otherwise with the follow layout.
     */
    public static void setFollowAuthor(Context mContext, RelativeLayout followButton, String id) {
        try {
            JSONArray followArray = new JSONArray(AppSharedPreference.retreiveFollowAuthor(mContext));
            Boolean followed = false;
            for (int j = 0; j < followArray.length(); j++) {
                JSONObject followObject = followArray.getJSONObject(j);
                if (followObject.getString("idUserAuthor").equals(id)) {
                    followed = true;
                    break;
                }
            }
            if (followed) {
                // Inflating with the container as parent but attachToRoot false gives the child
                // the container's layout params; removeAllViews then leaves exactly one child.
                View child = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.unfollow_button, followButton, false);
                followButton.removeAllViews();
                followButton.addView(child);
            }else{
                View child = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.follow_button, followButton, false);
                followButton.removeAllViews();
                followButton.addView(child);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same swap as setFollowAuthor for clubs, matched on idClub in the stored club list.
     */
    public static void setFollowClub(Context mContext, RelativeLayout followButton, String clubId) {
        try {
            JSONArray followArray = new JSONArray(AppSharedPreference.retreiveFollowClub(mContext));
            Boolean followed = false;
            for (int j = 0; j < followArray.length(); j++) {
                JSONObject followObject = followArray.getJSONObject(j);
                if (followObject.getString("idClub").equals(clubId)) {
                    followed = true;
                    break;
                }
            }
            if (followed) {
                View child = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.unfollow_button, followButton, false);
                followButton.removeAllViews();
                followButton.addView(child);
            }else{
                View child = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.follow_button, followButton, false);
                followButton.removeAllViews();
                followButton.addView(child);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Levels 1 and 2 share the level1 card, 3 and 4 the level2 card, 5 uses level3, 6 level4 and 7
     * legend. Any other level, such as 0 or 8, keeps the level1 default, and level 4 gives
     * user_card_small_level2.
     */
    public static Drawable getSmallUserCardDrawable(int userLevel, Context context) {
        Drawable userCard = context.getResources().getDrawable(R.drawable.user_card_small_level1);

        switch (userLevel) {
            case 1:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level1);
                break;
            case 2:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level1);
                break;
            case 3:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level2);
                break;
            case 4:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level2);
                break;
            case 5:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level3);
                break;
            case 6:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_level4);
                break;
            case 7:
                userCard = context.getResources().getDrawable(R.drawable.user_card_small_legend);
                break;
        }
        return userCard;
    }

    /**
     * One full-size card for each level from 1 to 7; any other value keeps the novice card that is
     * set first.
     */
    public static Drawable getUserCardDrawable(int userLevel, Context context) {
        Drawable userCard = context.getResources().getDrawable(R.drawable.user_card_novice);

        switch (userLevel) {
            case 1:
                userCard = context.getResources().getDrawable(R.drawable.user_card_novice);
                break;
            case 2:
                userCard = context.getResources().getDrawable(R.drawable.user_card_junior);
                break;
            case 3:
                userCard = context.getResources().getDrawable(R.drawable.user_card_titulaire);
                break;
            case 4:
                userCard = context.getResources().getDrawable(R.drawable.user_card_cadre);
                break;
            case 5:
                userCard = context.getResources().getDrawable(R.drawable.user_card_capitaine);
                break;
            case 6:
                userCard = context.getResources().getDrawable(R.drawable.user_card_star);
                break;
            case 7:
                userCard = context.getResources().getDrawable(R.drawable.user_card_legend);
                break;
        }
        return userCard;
    }

    /**
     * Sends a contact message with the stored username, without attaching an ID token. An error
     * status reaches onError.
     */
    public static void sendMailToContact(String message, String userMail, Context context, sendMailToContactListener listener) {
        String url = Constants.urlRematch + "/contact";

        JSONObject params = new JSONObject();
        try {
            // On Android, put with a null value removes the key, so a missing stored username or a
            // null mail leaves that field out of the body.
            params.put("name", AppSharedPreference.getUserName(context));
            params.put("email", userMail);
            params.put("body", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNetworking.post(url)
                .setPriority(Priority.HIGH)
                .setUserAgent(AppUtils.getUserAgent( ))
                .addJSONObjectBody(params)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {

                        Log.e("sendMail", response.toString());
                        // isSuccessful accepts any 2xx status, unlike completeSocialSignUp, which
                        // needs exactly 200.
                        if (response.isSuccessful()) {
                            listener.onResponse();
                        } else {
                            listener.onError();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("sendmailerror", String.valueOf(anError.getMessage()));
                        listener.onError();
                    }
                });

    }

    public interface sendMailToContactListener {
        void onResponse();

        void onError();
    }
    /**
     * Returns the display name for levels 1 to 7, on the same scale as getUserCardDrawable; any
     * other level gives an empty string.
     */
    public static String getApmLevelName(int userLevel) {
        String apmLevelName = "";

        switch (userLevel) {
            case 1:
                apmLevelName = "Novice";
                break;
            case 2:
                apmLevelName = "Junior";
                break;
            case 3:
                apmLevelName = "Titulaire";
                break;
            case 4:
                apmLevelName = "Cadre";
                break;
            case 5:
                apmLevelName = "Capitaine";
                break;
            case 6:
                apmLevelName = "Star";
                break;
            case 7:
                apmLevelName = "Légende";
                break;
        }

        return apmLevelName;
    }

}
