/*
 * Holds the data for one video of the app and the static calls that fetch, like, favorite, report,
 * download and delete videos through the HTTP API. The two JSON parsers turn server objects into
 * Video instances: one for single or searched videos, one for favorites lists, each with its own
 * field names. The network helpers take a listener and report on it asynchronously. The like and
 * favorite calls first read the current user's stored likes or favorites to choose between adding
 * and removing. Authenticated calls first get an ID token from User and send it as the
 * Authorization header. Dialogs, toasts and notifications are shown straight from these calls, so
 * most need a UI Context.
 */
package fr.draroria.Models;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdesekamdem.library.mdtoast.MDToast;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.Notifications.NotificationHelper;
import fr.draroria.R;
import fr.draroria.Services.UploadService;
import fr.draroria.Services.VideoService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each URI as a String and converts it to Uri in the accessors. android.net.Uri is not
 * Serializable, so this keeps the whole object serializable. Objects sort by dateTime.
 */
public class Video implements  Serializable, Cloneable, Comparable<Video> {
    /**
     * Fixed so that serialized forms stay compatible when fields or methods of the class change.
     */
    private static final long serialVersionUID = -7060210544600464481L;

    /**
     * Numeric kind of entry. The parsers set 10 for favorites and 0 for fetched videos, and
     * deleteVideo skips entries whose type is 14, 17, 24 or 25. Package-private, unlike the other
     * fields.
     */
    int type;
    private String club1Id;
    private String club2Id;
    private String club1;
    private String club2;
    /**
     * Competition name. Its accessors are spelled setCompetition and getCompetiton, so both
     * spellings must be kept when calling them.
     */
    private String competiton;
    private String authorId;
    private String authorUsername;
    private int authorLevel;
    /**
     * Date as the server sends it. downloadVideo uses this text, with colons escaped, as a path
     * segment of the stored file.
     */
    private String date;
    /**
     * Used only by compareTo. The parsers never set it, so callers must set it before sorting.
     */
    private Date dateTime;
    /**
     * Place name, cut to 20 characters by setLieu.
     */
    private String lieu;
    /**
     * Stream URL as a string. A value containing m3u8 makes deleteVideo delete on the server; any
     * other value is treated as a local file.
     */
    private String uri;
    private String logo1;
    private String logo2;
    private String thumbnailUri;
    /**
     * Raw duration from the server, kept as text. The default is "0" when the server sends none.
     */
    private String durationMillis;
    private String action;
    private String node_id;
    private String match_id;
    private String matchAuthors;
    private String fileName;
    private String type_sport;
    private String likeCount;
    private String hitCount;
    private String nbFollowers;
    private String nbVideos;
    /**
     * Display form of the duration produced by AppUtils, with "0:00" as the default.
     */
    private String duration;
    /**
     * Native file URL, with each %7E turned back into ~ by the parser.
     */
    private String urlS3;
    private String filePath;
    private String videoCount;
    private boolean isLocal;
    private double popularity;

    public Video() {}

    public void setName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return fileName;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getVideoCount() {return videoCount;}

    public void setTypeSport(String type_sport) {
        this.type_sport = type_sport;
    }

    public String getTypeSport() {
        return type_sport;
    }

    public void setType(int type) {this.type = type;}

    public int getType() {return type;}

    public String getClub1() {
        return club1;
    }

    public void setClub1(String club1) {
        this.club1 = club1;
    }

    public void setClub1Id(String club1Id) { this.club1Id = club1Id; }

    public void setClub2Id(String club2Id) { this.club2Id = club2Id; }

    public String getClub1Id() { return club1Id; }

    public String getClub2Id() { return club2Id; }

    public void setClub2(String club2) {
        this.club2 = club2;
    }

    public String getClub2() {
        return club2;
    }

    public void setCompetition(String competiton) {
        this.competiton = competiton;
    }

    public String getCompetiton() {
        return competiton;
    }

    public void setDate(String date) {this.date = date;}

    public String getDate() { return date; }

    public void setDateTime(Date dateTime) {this.dateTime = dateTime;}

    public Date getDateTime() { return this.dateTime; }

    /**
     * Cuts names longer than 20 characters to 20 and adds a dot. A 25-character name is stored as
     * 21 characters. Shorter and empty names are kept as they are. A null argument throws a
     * NullPointerException on length().
     */
    public void setLieu(String lieu) {
        this.lieu = (lieu.length() > 20) ? lieu.substring(0, 20) + "." : lieu;
    }

    public String getLieu() {
        return lieu;
    }

    /**
     * Returns null when no stream URI has been set, so callers such as deleteVideo must check the
     * result or make sure setUri was called.
     */
    public Uri getUri() {
        return (uri != null) ? Uri.parse(uri) : null;
    }

    /**
     * The Uri must not be null, since toString() is called on it.
     */
    public void setUri(Uri uri) {
        this.uri = uri.toString();
    }

    public void setAction(String action) { this.action = action; }

    public String getAction() { return action; }

    public void setLogo2Uri(Uri logo2) { this.logo2 = logo2.toString(); }

    public void setLogo1Uri(Uri logo1) { this.logo1 = logo1.toString(); }

    /**
     * Both logo getters parse the stored string directly. A video whose logo was never set has a
     * null field here, so callers should only use them on objects that went through the parsers.
     */
    public Uri getLogo1Uri() {
        return Uri.parse(logo1);
    }

    public Uri getLogo2Uri() {
        return Uri.parse(logo2);
    }

    public void setThumbnailUri(Uri file) { this.thumbnailUri = file.toString(); }

    /**
     * Falls back to the stream URI when no thumbnail was set, so a player frame can stand in for a
     * missing thumbnail.
     */
    public Uri getThumbnailUri() { return thumbnailUri != null ? Uri.parse(thumbnailUri) : Uri.parse(uri); }

    public void setNode_id(String node_id) { this.node_id = node_id; }

    public String getNode_id() { return node_id; }

    public void setMatch_id(String match_id) { this.match_id = match_id; }

    public String getMatch_id() { return match_id; }

    public void setAuthorId(String authorId) { this.authorId = authorId; }

    public String getAuthorId() { return authorId; }

    public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }

    public String getAuthorUserName() {return authorUsername;}

    public void setAuthorLevel(int authorLevel) { this.authorLevel = authorLevel; }

    public int getAuthorLevel() { return authorLevel; }

    public void setHitCount(String hitCount) { this.hitCount = hitCount; }

    public String getHitCount() { return hitCount; }

    public void setLikeCount(String likeCount) { this.likeCount = likeCount; }

    public String getLikeCount() { return likeCount; }

    public void setNbFollowers(String nbFollowers) {this.nbFollowers = nbFollowers;}

    public String getNbFollowers() {return this.nbFollowers;}

    public void setNbVideos(String nbVideos) {this.nbVideos = nbVideos;}

    public String getNbVideos() {return this.nbVideos;}

    public void setVideoDuration(String duration) {this.duration = duration;}

    public String getVideoDuration() {return this.duration;}

    public void setVideoDurationMillis(String durationMillis) {this.durationMillis = durationMillis;}

    public String getVideoDurationMillis() {return this.durationMillis;}

    public void setUrlS3(String urlS3) {this.urlS3 = urlS3;}

    public String getUrlS3() {return urlS3;}

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getFilePath() {return filePath;}

    public void setMatchAuthors(String matchAuthors) { this.matchAuthors = matchAuthors; }

    public String getMatchAuthors() {return matchAuthors;}

    public boolean isLocal() { return isLocal; }

    public void setIsLocal(boolean isLocal) { this.isLocal = isLocal; }

    public void setPopularity(double popularity) { this.popularity = popularity; }

    public double getPopularity() { return popularity; }

    /**
     * Shallow copy from Object.clone. Strings are immutable, but dateTime is the same Date
     * instance in both copies. CloneNotSupportedException cannot happen here because the class
     * implements Cloneable; the catch only satisfies the compiler, and null would be returned if
     * it ever ran.
     */
    @Override
    public Video clone() {
        Video video = null;
        try {
            video = (Video) super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return video;
    }

    /**
     * Orders by dateTime, earliest first. Both objects need a non-null dateTime, or compareTo
     * throws a NullPointerException, so any list passed to Collections.sort must have it set on
     * every entry.
     */
    @Override
    public int compareTo(Video video) {
        return (this.getDateTime().compareTo(video.getDateTime()));
    }

    /**
     * Parses a favorites array into Videos with type 10. It expects the favorites schema: idVideo,
     * club1Logo and level, where getVideoObject uses id, club1LogoURL and userLevel. A missing
     * required key throws JSONException and aborts the whole list, not just that item.
     */
    public static ArrayList<Video> getFavoritesObjects(JSONArray items) throws JSONException {
        ArrayList<Video> videos = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Only entries with both club IDs present and non-null are turned into videos; the
            // rest are skipped, so the result can be shorter than the input.
            if (item.has("club1ID") && item.has("club2ID")
                    && !item.isNull("club1ID") && !item.isNull("club2ID")) {
                String club1Id = item.getString("club1ID");
                String club2Id = item.getString("club2ID");
                String nodeId = item.getString("idVideo");
                // A non-empty alias wins over the full club name, so an alias of "" falls back to
                // club1Name.
                String club1 = (!item.isNull("club1Alias") && !item.getString("club1Alias").equals(""))
                        ? item.getString("club1Alias") : item.getString("club1Name");
                String club2 = (!item.isNull("club2Alias") && !item.getString("club2Alias").equals(""))
                        ? item.getString("club2Alias") : item.getString("club2Name");
                String date = item.getString("date");
                String streamUrl = item.getString("streamURL");
                String thumbnailUrl = item.getString("thumbnailURL");
                String matchId = item.getString("matchID");
                String authorId = item.getString("authorID");
                String authorUsername = item.getString("authorPreferredUsername");
                String typeSportId = item.getString("sportID");
                // Counters arrive as numbers and are kept as strings. For example, 42 becomes
                // "42".
                String hitCount = String.valueOf(item.getInt("hitCounter"));
                String likeCount = "0";
                String nbFollowers = "0";
                String durationMillis = "0";

                // Likes and followers are taken only when both keys are present and non-null. If
                // either is absent, both stay "0".
                if (item.has("likeCounter") && !item.isNull("likeCounter") &&
                        item.has("nbFollowersAuthor") && !item.isNull("nbFollowersAuthor")) {
                    likeCount = String.valueOf(item.getInt("likeCounter"));
                    nbFollowers = String.valueOf(item.getInt("nbFollowersAuthor"));
                }

                String type = item.getString("type");
                // Uses has(), so a key that is present with a JSON null value is still read and
                // not replaced by the fallback text. getVideoObject uses isNull instead.
                String competiton = item.has("competitionName") ? item.getString("competitionName") : "Compétition indéterminée";
                String lieu = item.has("placeName") ? item.getString("placeName") : "Lieu indéterminé";
                // A null or empty logo URL falls back to an android.resource URI that points to a
                // bundled drawable, so the logo getters always find something to parse.
                String club1Logo = (!item.isNull("club1Logo") && !item.getString("club1Logo").equals("")) ? item.getString("club1Logo") : "android.resource://fr.draroria/" + R.drawable.ic_barcelona;
                String club2Logo = (!item.isNull("club2Logo") && !item.getString("club2Logo").equals("")) ? item.getString("club2Logo") : "android.resource://fr.draroria/" + R.drawable.ic_barcelona;
                int userLevel = item.getInt("level");
                String duration = "0:00";

                // Both duration fields change together. With no usable duration the display value
                // stays "0:00" and the raw value "0".
                if (!item.isNull("duration") && !item.getString("duration").equals("")) {
                    duration = AppUtils.getTimeMillisToLocaleMinute(item.getString("duration"));
                    durationMillis = item.getString("duration");
                }

                Video video = new Video();
                video.setClub1(club1);
                video.setClub2(club2);
                video.setClub1Id(club1Id);
                video.setClub2Id(club2Id);
                video.setTypeSport(typeSportId);
                video.setAuthorId(authorId);
                video.setAuthorUsername(authorUsername);
                video.setDate(date);
                video.setUri(Uri.parse(streamUrl));
                video.setNode_id(nodeId);
                video.setMatch_id(matchId);
                video.setLieu(lieu);
                video.setAction(type);
                video.setAuthorLevel(userLevel);
                video.setLikeCount(likeCount);
                video.setHitCount(hitCount);
                video.setCompetition(competiton);
                video.setNbFollowers(nbFollowers);
                video.setThumbnailUri(Uri.parse(thumbnailUrl));
                video.setLogo1Uri(Uri.parse(club1Logo));
                video.setLogo2Uri(Uri.parse(club2Logo));
                video.setVideoDuration(duration);
                video.setVideoDurationMillis(durationMillis);
                // Marks favorites entries, as opposed to the 0 that getVideoObject sets.
                video.setType(10);
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * Builds one Video from the object returned by the videos endpoint. A null or missing matchID
     * selects the free-mode shape: club, competition, place and match fields are set to empty
     * strings and the logos to empty URIs. Otherwise the match fields are read. Both branches need
     * sportID, id, authorID, type, date, streamURL, nativeURL, thumbnailURL, hitCounter,
     * popularity and userLevel, or a JSONException is thrown.
     */
    public static Video getVideoObject(JSONObject response) throws JSONException {
        Video video = new Video();

        if (response.isNull("matchID")) {
            String typeSportId = response.getString("sportID");
            String nodeId = response.getString("id");
            String authorId = response.getString("authorID");
            String authorUsername = response.getString("authorPreferredUsername");
            String type = response.getString("type");
            String date = response.getString("date");
            String streamUrl = response.getString("streamURL");
            // Turns each %7E escape back into a literal tilde in the native URL before it is
            // stored in urlS3.
            String urlS3 = response.getString("nativeURL").replaceAll("%7E", "~");
            String thumbnailUrl = response.getString("thumbnailURL");
            String hitCount = String.valueOf(response.getInt("hitCounter"));
            String likeCount, nbFollowers;
            likeCount = nbFollowers = "0";
            String durationMillis = "0";

            if (response.has("likeCounter") && !response.isNull("likeCounter") &&
                    response.has("nbFollowersAuthor") && !response.isNull("nbFollowersAuthor")) {
                likeCount = String.valueOf(response.getInt("likeCounter"));
                nbFollowers = String.valueOf(response.getInt("nbFollowersAuthor"));
            }

            // getDouble throws if popularity is missing or not numeric, which fails the whole
            // parse.
            double popularity = response.getDouble("popularity");
            String duration = "0:00";

            if (!response.isNull("duration") && !response.getString("duration").equals("")) {
                duration = AppUtils.getTimeMillisToLocaleMinute(response.getString("duration"));
                durationMillis = response.getString("duration");
            }
            int authorLevel = response.getInt("userLevel");

            // Empty strings instead of null keep string comparisons on these fields, such as the
            // matchId checks in likeVideo and downloadVideo, safe for free-mode videos.
            video.setClub1("");
            video.setClub2("");
            video.setClub1Id("");
            video.setClub2Id("");
            video.setCompetition("");
            video.setLieu("");
            video.setTypeSport(typeSportId);
            video.setAuthorId(authorId);
            video.setAuthorUsername(authorUsername);
            video.setAuthorLevel(authorLevel);
            video.setDate(date);
            video.setUri(Uri.parse(streamUrl));
            video.setAction(type);
            video.setNode_id(nodeId);
            video.setMatch_id("");
            video.setUrlS3(urlS3);
            video.setLikeCount(likeCount);
            video.setHitCount(hitCount);
            video.setThumbnailUri(Uri.parse(thumbnailUrl));
            // Uri.parse("") gives an empty Uri, so logo1 and logo2 hold "" and the logo getters
            // can still parse them.
            video.setLogo1Uri(Uri.parse(""));
            video.setLogo2Uri(Uri.parse(""));
            video.setNbFollowers(nbFollowers);
            video.setVideoDuration(duration);
            video.setVideoDurationMillis(durationMillis);
            video.setPopularity(popularity);
            // Both shapes get type 0; only the presence of a match ID tells them apart afterwards.
            video.setType(0);
        } else {
            // Match shape. Club names prefer a non-empty alias, logos fall back to the bundled
            // drawable, and place and competition fall back to fixed text when null.
            String matchId = response.getString("matchID");
            String typeSportId = response.getString("sportID");
            String nodeId = response.getString("id");
            String authorId = response.getString("authorID");
            String authorUsername = response.getString("authorPreferredUsername");
            String type = response.getString("type");
            // Same alias rule as the favorites parser: a null or empty alias falls back to the
            // club's full name.
            String club1 = (!response.isNull("club1Alias") && !response.getString("club1Alias").equals("")) ? response.getString("club1Alias") : response.getString("club1Name");
            String club2 = (!response.isNull("club2Alias") && !response.getString("club2Alias").equals("")) ? response.getString("club2Alias") : response.getString("club2Name");
            String club1Logo = (!response.isNull("club1LogoURL") && !response.getString("club1LogoURL").equals("")) ? response.getString("club1LogoURL") : "android.resource://fr.draroria/" + R.drawable.ic_barcelona;
            String club2Logo = (!response.isNull("club2LogoURL") && !response.getString("club2LogoURL").equals("")) ? response.getString("club2LogoURL") : "android.resource://fr.draroria/" + R.drawable.ic_barcelona;
            String club1Id = response.getString("club1ID");
            String club2Id = response.getString("club2ID");
            // Uses isNull, which is also true for a missing key, so an absent placeName or
            // competitionName gets the fallback text.
            String lieu = (response.isNull("placeName")) ? "Lieu indéterminé" : response.getString("placeName");
            String competition = (response.isNull("competitionName")) ? "Compétition indéterminée" : response.getString("competitionName");
            String date = response.getString("date");
            String streamUrl = response.getString("streamURL");
            String urlS3 = response.getString("nativeURL").replaceAll("%7E", "~");
            String thumbnailUrl = response.getString("thumbnailURL");
            String hitCount = String.valueOf(response.getInt("hitCounter"));
            String likeCount, nbFollowers;
            likeCount = nbFollowers = "0";
            String durationMillis = "0";

            if (response.has("likeCounter") && !response.isNull("likeCounter") &&
                    response.has("nbFollowersAuthor") && !response.isNull("nbFollowersAuthor")) {
                likeCount = String.valueOf(response.getInt("likeCounter"));
                nbFollowers = String.valueOf(response.getInt("nbFollowersAuthor"));
            }

            double popularity = response.getDouble("popularity");
            int authorLevel = response.getInt("userLevel");

            String duration = "0:00";

            if (!response.isNull("duration") && !response.getString("duration").equals("")) {
                duration = AppUtils.getTimeMillisToLocaleMinute(response.getString("duration"));
                durationMillis = response.getString("duration");
            }

            video.setClub1(club1);
            video.setClub2(club2);
            video.setClub1Id(club1Id);
            video.setClub2Id(club2Id);
            video.setCompetition(competition);
            video.setLieu(lieu);
            video.setTypeSport(typeSportId);
            video.setAuthorId(authorId);
            video.setAuthorUsername(authorUsername);
            video.setAuthorLevel(authorLevel);
            video.setDate(date);
            video.setUri(Uri.parse(streamUrl));
            video.setAction(type);
            video.setNode_id(nodeId);
            video.setMatch_id(matchId);
            video.setUrlS3(urlS3);
            video.setLikeCount(likeCount);
            video.setHitCount(hitCount);
            video.setThumbnailUri(Uri.parse(thumbnailUrl));
            video.setLogo1Uri(Uri.parse(club1Logo));
            video.setLogo2Uri(Uri.parse(club2Logo));
            video.setNbFollowers(nbFollowers);
            video.setVideoDuration(duration);
            video.setVideoDurationMillis(durationMillis);
            video.setPopularity(popularity);
            video.setType(0);
        }
        return video;
    }

    /**
     * Fetches one video by ID and parses it with getVideoObject. A network failure or a parse
     * failure both end in listener.onError(), so the listener cannot tell them apart.
     */
    public static void getVideo(String videoId, final getVideoListener listener) {
        AndroidNetworking.get(Constants.urlRematch + "/videos/" + videoId)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Logs the full response body at error level on every success.
                        Log.e("getVideo", response.toString());

                        try {
                            Video video = getVideoObject(response);
                            listener.onResponse(video);
                        } catch (JSONException e) {
                            Log.e("errorParsing", "getVideo");
                            listener.onError();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("error", "getVideo");
                        listener.onError();
                    }
                });
    }

    /**
     * Fetches a list of videos. AppUtils builds the URL from the params object and the "videos"
     * path. The tag "searchVideos" allows the request to be identified, for example to cancel it.
     */
    public static void getVideos(JSONObject params, final getVideosListener listener) {
        AndroidNetworking.get(AppUtils.formatUrlQueries(params, "videos"))
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .setTag("searchVideos")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respvideos", response.toString());

                        // A response without an items array is reported through onError with the
                        // parse message, and no list is delivered.
                        JSONArray items = null;
                        try {
                            items = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }

                        ArrayList<Video> videos = new ArrayList<>();

                        // Items that fail to parse are logged and skipped, so the delivered list
                        // can be shorter than items, or empty, while still going to onResponse.
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                Video video = getVideoObject(items.getJSONObject(i));
                                videos.add(video);
                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchVideo");
                            }
                        }
                        listener.onResponse(videos);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("error searchVideo", String.valueOf(error.getMessage()));
                        listener.onError(error.getMessage());
                    }
                });
    }

    /**
     * Likes a video once per user. The liked list kept in shared preferences is searched for
     * nodeId. If the video is not in it, the UI is told to show the like (goLike), a POST is sent,
     * a toast names the challenge, and likeOnResponse fires only after the user's details have
     * been reloaded. If the video is already liked, unlikeOnResponse is called at once and no
     * request is sent.
     */
    public static void likeVideo(final Context context, final String nodeId, final String matchId, final String sport, final likeVideoListener listener) {
        // The POST below carries the tag "like", so while one like request is in flight a second
        // call returns without doing anything and without calling the listener.
        if (!AndroidNetworking.isRequestRunning("like")) {
            try {
                // One-element array, so the flag is a final reference whose content can still be
                // changed.
                final boolean[] isAlreadyLiked = {false};

                // The stored likes must be a JSON array of objects, each with an idVideo field.
                // Malformed data ends in the catch below, where the exception is only printed and
                // no listener method is called.
                JSONArray likeUser = new JSONArray(AppSharedPreference.retreiveLikeUser(context));

                for (int i = 0; i < likeUser.length(); i++) {
                    JSONObject currentLike = likeUser.getJSONObject(i);

                    if (currentLike.getString("idVideo").equals(nodeId)) {
                        isAlreadyLiked[0] = true;
                        break;
                    }
                }

                if (!isAlreadyLiked[0]) {
                    // Called before the request, so the UI shows the like straight away. The
                    // listener's onError is how a failure is reported afterwards.
                    listener.goLike();

                    final String urlLike = Constants.urlRematch + "/videos/" + nodeId + "/like";

                    // The ID token is fetched asynchronously and is needed for the Authorization
                    // header, so the request is built inside its callback.
                    User.getIdToken(new User.getIdTokenListener() {
                        @Override
                        public void onResponse(String idToken) {
                            AndroidNetworking.post(urlLike)
                                    .addHeaders("Authorization", idToken)
                                    .setPriority(Priority.IMMEDIATE)
                                    .setUserAgent(AppUtils.getUserAgent())
                                    .setTag("like")
                                    .build()
                                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                                        @Override
                                        public void onResponse(Response response) {
                                            // Success is decided by the HTTP status code of the
                                            // response.
                                            if (response.isSuccessful()) {
                                                // The toast text depends on the video: a non-empty
                                                // matchId gives the top-action message; otherwise
                                                // the lowercased sport name is looked up, and a name
                                                // containing "handball" picks the handball challenge
                                                // message and any other name the skills message.
                                                if (matchId != null && !matchId.equals("")) {
                                                    MDToast mdToast = MDToast.makeText(context, "Vidéo proposée au #TopAction !", MDToast.LENGTH_LONG, 1);
                                                    mdToast.show();
                                                }
                                                else {
                                                    String sportName = Sport.getSportNameWithSportId(sport, context).toLowerCase();
                                                    if (sportName.contains("handball")) {
                                                        MDToast mdToast = MDToast.makeText(context, "Vidéo proposée au challenge #MontreMoiTonHandA4 !", MDToast.LENGTH_LONG, 1);
                                                        mdToast.show();
                                                    } else {
                                                        MDToast mdToast = MDToast.makeText(context, "Vidéo proposée au #SKILLS Challenge !", MDToast.LENGTH_LONG, 1);
                                                        mdToast.show();
                                                    }
                                                }

                                                // The user's details are reloaded before success is
                                                // reported, so likeOnResponse is only called once
                                                // that reload succeeds; a reload failure is reported
                                                // as onError even though the like itself went
                                                // through.
                                                User.getCurrentUserDetails(context, new User.getCurrentUserDetailsListener() {
                                                    @Override
                                                    public void onResponse(User user) {
                                                        listener.likeOnResponse();
                                                    }

                                                    @Override
                                                    public void onError(ANError error) {
                                                        Log.e("respuserdetailserror", error.getErrorDetail());
                                                        listener.onError();
                                                    }
                                                });
                                            } else {
                                                // Any non-2xx status is reported as a plain error
                                                // with no detail.
                                                listener.onError();
                                            }
                                        }

                                        @Override
                                        public void onError(ANError error) {
                                            listener.onError();
                                        }
                                    });
                        }

                        // A token failure reports onError and posts the toast to the main looper
                        // so it is shown on the UI thread, whatever thread delivers this callback.
                        @Override
                        public void onError() {
                            listener.onError();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } else {
                    listener.unlikeOnResponse();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles a favorite. If nodeId is in the favorites stored in shared preferences, a DELETE is
     * sent; otherwise a POST is sent to the same /favorite URL. Either way a confirmation toast is
     * shown before the request. After a successful response the user's details are reloaded and
     * only then is unfavOnResponse or favOnResponse called. There is no in-flight guard like the
     * one in likeVideo.
     */
    public static void favVideo(final Context context, final String nodeId, final favVideoListener listener) {
        try {
            final boolean[] isAlreadyFav = {false};

            // The stored favorites need the same shape as the likes: an array of objects with
            // idVideo. Malformed data ends in the catch at the bottom with no listener call.
            JSONArray favUser = new JSONArray(AppSharedPreference.retreiveFavUser(context));

            for (int i = 0; i < favUser.length(); i++) {
                JSONObject currentFav = favUser.getJSONObject(i);

                if (currentFav.getString("idVideo").equals(nodeId)) {
                    isAlreadyFav[0] = true;
                    break;
                }
            }

            if (isAlreadyFav[0]) { //unfav delete
                // The "removed" toast appears before the server answers, so it is shown even if
                // the DELETE later fails.
                MDToast mdToast = MDToast.makeText(context, "Vidéo retirée des favoris !", MDToast.LENGTH_SHORT, 1);
                mdToast.show();

                final String urlFav = Constants.urlRematch + "/videos/" + nodeId + "/favorite";

                User.getIdToken(new User.getIdTokenListener() {
                    @Override
                    public void onResponse(String idToken) {
                        // DELETE on the favorite resource. Success is decided by the HTTP status,
                        // as for likes.
                        AndroidNetworking.delete(urlFav)
                                .addHeaders("Authorization", idToken)
                                .setPriority(Priority.IMMEDIATE)
                                .setUserAgent(AppUtils.getUserAgent())
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (!response.isSuccessful()) {
                                            listener.onError();
                                        } else {
                                            // Both branches report success only after the current
                                            // user's details have been reloaded.
                                            User.getCurrentUserDetails(context, new User.getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.unfavOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError error) {
                                                    Log.e("respuserdetailserror", error.getErrorDetail());
                                                    listener.onError();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        listener.onError();
                                        Log.e("unfaverror", error.getErrorDetail());
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } else { //fav post

                final String urlFav = Constants.urlRematch + "/videos/" + nodeId + "/favorite";

                // The "added" toast appears before the POST is sent, so a later failure is only
                // reported through listener.onError.
                MDToast mdToast = MDToast.makeText(context, "Vidéo ajoutée aux favoris !", MDToast.LENGTH_SHORT, 1);
                mdToast.show();

                User.getIdToken(new User.getIdTokenListener() {
                    @Override
                    public void onResponse(String idToken) {
                        AndroidNetworking.post(urlFav)
                                .addHeaders("Authorization", idToken)
                                .setPriority(Priority.IMMEDIATE)
                                .setUserAgent(AppUtils.getUserAgent())
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (!response.isSuccessful()) {
                                            listener.onError();
                                        } else {
                                            User.getCurrentUserDetails(context, new User.getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.favOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError error) {
                                                    Log.e("respuserdetailserror", error.getErrorDetail());
                                                    listener.onError();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        listener.onError();
                                        Log.e("faverror", error.getErrorDetail());
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one view of a video. The call is not authenticated, has no listener, ignores the
     * response and only logs failures, so callers get no feedback.
     */
    public static void postHitMarker(String nodeId) {
        AndroidNetworking.post(Constants.urlRematch + "/videos/" + nodeId + "/hit")
                .setUserAgent(AppUtils.getUserAgent())
                .setPriority(Priority.HIGH)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {}

                    @Override
                    public void onError(ANError error) {
                        Log.e("errorhit", "errorhitmarker");
                    }
                });
    }

    public static void reportVideo(final Context context, final String nodeId, final reportVideoListener listener) {
        // Reasons shown in the report dialog. The chosen text itself is sent as the report reason,
        // so editing a label changes what the server receives.
        final String[] items = {"Vidéo de nudité ou à caractère sexuel",
                "Vidéo faisant l'apologie du terrorisme",
                "Vidéo incitant à la haine raciale ou haineuse",
                "Vidéo à contenu violent ou abject",
                "Vidéo de vente de produits ou services",
                "Vidéo ne respectant pas mes droits",
                "Autres"};

        // Single-choice dialog with no item preselected (-1). alwaysCallSingleChoiceCallback makes
        // onSelection run on every tap, and the first tap enables the positive button.
        MaterialDialog.Builder mdDialog = new MaterialDialog.Builder(context)
                .title("Signaler la vidéo")
                .titleColor(context.getResources().getColor(R.color.dark_blue))
                .content("Si la vidéo signalée porte atteinte au règlement et aux conditions générales d'utilisation de Rematch, les comptes des auteurs des vidéos peuvent être sanctionnés.\n\nPrécise ici la raison de ton signalement : ")
                .contentColor(context.getResources().getColor(R.color.grey_black))
                .widgetColor(context.getResources().getColor(R.color.blue_bolt))
                .items(items)
                .itemsColor(Color.BLACK)
                .positiveText("SIGNALER")
                .negativeText("ANNULER")
                .negativeColor(context.getResources().getColor(R.color.grey_black))
                .itemsCallbackSingleChoice(
                        -1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Enables the positive button and gives it the active color once
                                // any reason is picked. Returning true keeps the selection.
                                MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
                                positiveAction.setEnabled(true);
                                positiveAction.setTextColor(context.getResources().getColor(R.color.dark_blue));
                                return true; // allow selection
                            }
                        })
                .alwaysCallSingleChoiceCallback()
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The positive button is only enabled after a selection, so
                        // getSelectedIndex is a valid index into items when this runs.
                        String reason = Arrays.asList(items).get(dialog.getSelectedIndex());
                        postReport(nodeId, reason, listener, context);
                    }
                });

        // The positive button is disabled only after show(), since the action button exists only
        // once the dialog is built. It stays disabled until onSelection enables it.
        MaterialDialog dialog = mdDialog.show();
        MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        positiveAction.setEnabled(false);
        positiveAction.setTextColor(context.getResources().getColor(R.color.grey_black));
    }

    /**
     * Sends a report with the chosen reason. With no network it calls onError("Aucune connexion")
     * at once. Otherwise it shows an indeterminate progress dialog, gets an ID token and posts
     * {"reason": ...}. Each outcome dismisses the dialog and calls the listener exactly once.
     */
    private static void postReport(final String nodeId, String reason, final reportVideoListener listener, final Context context) {
        if (AppUtils.isNetworkAvailable(context)) {
            final MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                    .progress(true, 100)
                    .widgetColor(context.getResources().getColor(R.color.blue_bolt))
                    .progressIndeterminateStyle(true)
                    .show();
            final String urlReport = Constants.urlRematch + "/videos/" + nodeId + "/police";

            // Putting a String into a new JSONObject does not fail in practice; the catch only
            // prints the exception.
            final JSONObject params = new JSONObject();
            try {
                params.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            User.getIdToken(new User.getIdTokenListener() {
                @Override
                public void onResponse(String idToken) {
                    AndroidNetworking.post(urlReport)
                            .setPriority(Priority.HIGH)
                            .addHeaders("Authorization", idToken)
                            .addJSONObjectBody(params)
                            .setUserAgent(AppUtils.getUserAgent())
                            .build()
                            .getAsOkHttpResponse(new OkHttpResponseListener() {
                                @Override
                                public void onResponse(Response response) {
                                    Log.e("respPolice", response.toString());
                                    // HTTP 429 is turned into a report-limit message. Any other
                                    // unsuccessful status is reported as an error.
                                    if (response.code() == 429) {
                                        // The 429 check comes before isSuccessful, so a rate limit
                                        // gets its own message rather than the generic one.
                                        listener.onError("Limite de signalement atteinte, veuillez contacter le support");
                                        materialDialog.dismiss();
                                    } else if (!response.isSuccessful()) {
                                        listener.onError("une erreur est survenue, veuillez réessayer plus tard");
                                        materialDialog.dismiss();
                                    } else {
                                        listener.onResponse();
                                        materialDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onError(ANError error) {
                                    listener.onError("une erreur est survenue, veuillez réessayer plus tard");
                                    materialDialog.dismiss();
                                }
                            });
                }

                @Override
                public void onError() {
                    // The token may fail on any thread, so the dismissal and the listener call are
                    // posted to the main looper together.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            materialDialog.dismiss();
                            listener.onError("une erreur est survenue, veuillez réessayer plus tard");
                        }
                    });
                }
            });
        } else {
            listener.onError("Aucune connexion");
        }
    }

    /**
     * Downloads the stored MP4 of a video into a subfolder of the public Movies directory, shows a
     * progress notification and registers the file in MediaStore when done. With no network only a
     * toast is shown. Storage permission and the existence of the target folder are not checked
     * here.
     */
    public static void downloadVideo(String matchId, String nodeId, String authorId, String date, final Context context, boolean disableWatermark) {
        if (AppUtils.isNetworkAvailable(context)) {
            final String url;
            // The free-mode path is used when there is no match ID or when disableWatermark is
            // true; only the match path includes matchId and nodeId. The null check comes first so
            // that equals is never called on null.
            if (matchId == null || disableWatermark || matchId.equals("")) {
                // Colons in the date are escaped as %3A because the date is a path segment of the
                // object key; for example "10:30" becomes "10%3A30". The bucket name comes from
                // Constants, and the region is fixed in the host name.
                url = "https://" + Constants.bucketS3 + ".s3.eu-west-3.amazonaws.com/videos/freemode/" + authorId + "/" + date.replace(":", "%3A") + "/nativeEncrusted.mp4";
            }
            else {
                url = "https://" + Constants.bucketS3 + ".s3.eu-west-3.amazonaws.com/videos/matches/" + matchId + "/" + authorId + "/" + date.replace(":", "%3A") + "/" + nodeId + "/nativeEncrusted.mp4";
            }

            final String downloadLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/Rematch Video";
            // Named authorId-nodeId.mp4, so author "a1" and video "n9" give "a1-n9.mp4".
            // Downloading the same video again targets the same file.
            final String fileName = authorId + "-" + nodeId + ".mp4";
            final String filePath = downloadLocation + "/" + fileName;

            // A random ID keeps two downloads from updating each other's notification. The value
            // may be negative, which notify accepts.
            final int notificationId = new Random().nextInt();
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder notificationBuilder = NotificationHelper.getForegroundNotificationBuilder(context, notificationId, "Téléchargement de ta vidéo...", "");
            final int[] oldProgress = {0}; // Last notified progress, used to throttle notification updates.

            // The tag "download" allows these requests to be identified. The progress and
            // completion callbacks share notificationBuilder and oldProgress.
            AndroidNetworking.download(url, downloadLocation, fileName)
                    .setTag("download")
                    .setPriority(Priority.MEDIUM)
                    .setUserAgent(AppUtils.getUserAgent())
                    .build()
                    .setDownloadProgressListener(new DownloadProgressListener() {
                        @Override
                        public void onProgress(long bytesDownloaded, long totalBytes) {
                            // Percent of bytes received, computed in double so the product cannot
                            // overflow long: 5,000,000 of 20,000,000 bytes gives 25.
                            int currentProgress = (int) (bytesDownloaded * 100.0 / totalBytes);

                            // Throttles updates: a new notification is posted only when progress
                            // passes the last posted value by more than 10 points. Starting at 0,
                            // the first update comes at 11, then at 22 or more, and so on.
                            if (currentProgress > oldProgress[0] + 10) {
                                oldProgress[0] = currentProgress;
                                notificationBuilder.setProgress(100, currentProgress, false);
                                if (notificationManager != null)
                                    notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                        }
                    })
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // The progress notification is removed both on success and on error.
                            if (notificationManager != null)
                                notificationManager.cancel(notificationId);

                            // Inserting the file path under DATA registers the download with
                            // MediaStore, so gallery apps can find it.
                            ContentValues values = new ContentValues(3);
                            values.put(MediaStore.Video.Media.TITLE, fileName);
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Video.Media.DATA, filePath);
                            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                            MDToast mdToast = MDToast.makeText(context, "Vidéo téléchargée !", MDToast.LENGTH_LONG, 1);
                            mdToast.show();
                        }

                        @Override
                        public void onError(ANError error) {
                            if (notificationManager != null)
                                notificationManager.cancel(notificationId);

                            Toast.makeText(context, "Une erreur est survenue pendant le téléchargement de la vidéo", Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(context, "Aucune connexion", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation, then deletes the video and removes its entry from the list and the
     * adapter. A URI containing m3u8 means a server video, deleted by VideoService; any other URI
     * means a local file, deleted by UploadService from filePath. The confirm dialog turns into a
     * progress dialog, and after 1.5 s it is dismissed and listener.onResponse() is called,
     * without waiting for the delete result. Failures also reach listener.onError().
     */
    public static void deleteVideo(final Video video, final ArrayList<Video> videos, final RecyclerView mRecyclerView, final Context context, final deleteVideoListener listener) {
        if (AppUtils.isNetworkAvailable(context)) {
            SweetAlertDialog sweetDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Supprimer la vidéo?")
                    .setContentText("Cette vidéo sera définitivement supprimée de tous les appareils")
                    .setConfirmText("Supprimer")
                    .setCancelText("Annuler")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(final SweetAlertDialog sDialog) {
                            // The video must have a URI, because getUri() is dereferenced without
                            // a null check.
                            if (video != null) {
                                if (video.getUri().toString().contains("m3u8")) { // m3u8 stream: delete on server, otherwise delete the local file
                                    // Server deletion matches list entries by node ID. The local
                                    // branch below matches by URI instead.
                                    VideoService.deleteVideoServer(context, video, new deleteVideoUserListener() {
                                        @Override
                                        public void onResponse() {
                                            // i tracks the position of vid in the list, so it can
                                            // be used for remove(i) and the adapter notifications.
                                            int i = 0;
                                            for (Video vid : videos) {
                                                // Only the first entry with the same node ID whose
                                                // type is not 14, 17, 24 or 25 is removed. Entries
                                                // of those types stay in the list.
                                                if (vid.getNode_id() != null && vid.getNode_id().equals(video.getNode_id())
                                                        && vid.getType() != 14 && vid.getType() != 24 && vid.getType() != 17 && vid.getType() != 25) {
                                                    // The list is changed during a for-each loop, so the
                                                    // break right after this block is needed; continuing
                                                    // the loop would throw
                                                    // ConcurrentModificationException.
                                                    videos.remove(i);
                                                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                                                        mRecyclerView.getRecycledViewPool().clear();
                                                        mRecyclerView.getAdapter().notifyItemRemoved(i);
                                                        // After removal, every row from i onward is rebound.
                                                        // The recycled view pool is cleared first so no
                                                        // stale view holders are reused.
                                                        mRecyclerView.getAdapter().notifyItemRangeChanged(i, videos.size());
                                                    }
                                                    break;
                                                }
                                                i++;
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            listener.onError();
                                        }
                                    });
                                } else {
                                    // Local deletion by file path. The list entry is then found by
                                    // equal URI rather than node ID, since local videos are
                                    // matched by their file URI.
                                    UploadService.deleteVideoLocal(video.getFilePath(), new deleteVideoUserListener() {
                                        @Override
                                        public void onResponse() {
                                            int i = 0;
                                            for (Video vid : videos) {
                                                if (vid.getUri() != null && vid.getUri().equals(video.getUri())
                                                        && vid.getType() != 14 && vid.getType() != 24 && vid.getType() != 17 && vid.getType() != 25) {
                                                    videos.remove(i);
                                                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                                                        mRecyclerView.getRecycledViewPool().clear();
                                                        mRecyclerView.getAdapter().notifyItemRemoved(i);
                                                        mRecyclerView.getAdapter().notifyItemRangeChanged(i, videos.size());
                                                    }
                                                    break;
                                                }
                                                i++;
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            listener.onError();
                                        }
                                    });
                                }
                            }
                            // Clearing the buttons and listeners, making the dialog non-cancelable
                            // and switching it to the progress type keeps the user from confirming
                            // twice or closing it during the delay.
                            sDialog.setTitleText("Suppression...")
                                    .setContentText("")
                                    .setCancelText(null)
                                    .setConfirmText(null)
                                    .setCancelClickListener(null)
                                    .setConfirmClickListener(null);
                            sDialog.getProgressHelper().setBarColor(context.getResources().getColor(R.color.dark_blue));
                            sDialog.setCancelable(false);
                            sDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);

                            // Handler() binds to the calling thread's looper; this click callback
                            // runs on the UI thread. The 1500 ms delay is fixed and does not
                            // depend on the delete result.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sDialog.dismissWithAnimation();
                                    listener.onResponse();
                                }
                            }, 1500);

                        }
                    });
            // A tap outside the confirm dialog cancels it without deleting anything.
            sweetDialog.setCanceledOnTouchOutside(true);
            sweetDialog.show();
        } else {
            Toast.makeText(context, "Aucune connexion", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callbacks for deleteVideo: onResponse after the delay, onError when the server or local
     * delete fails.
     */
    public interface deleteVideoListener {
        void onResponse();

        void onError();
    }

    /**
     * Callbacks passed to the server and local delete services. Success here is what removes the
     * entry from the list.
     */
    public interface deleteVideoUserListener {
        void onResponse();

        void onError();
    }

    /**
     * favVideo calls favOnResponse after adding, unfavOnResponse after removing, and onError for a
     * failed request, token or user reload.
     */
    public interface favVideoListener {
        void favOnResponse();

        void unfavOnResponse();

        void onError();
    }

    /**
     * likeVideo calls goLike before sending, likeOnResponse after success, unlikeOnResponse for an
     * already liked video, and onError on failure.
     */
    public interface likeVideoListener {
        void likeOnResponse();

        void unlikeOnResponse();

        void goLike();

        void goUnlike();

        void onError();
    }

    /**
     * Result of getVideo: the parsed video, or onError for a network or parse failure.
     */
    public interface getVideoListener {
        void onResponse(Video video);

        void onError();
    }

    /**
     * Result of getVideos: the list of parsed items, possibly empty, or an error message.
     */
    public interface getVideosListener {
        void onResponse(ArrayList<Video> videos);

        void onError(String error);
    }

    /**
     * Result of postReport: success, or an error message meant to be shown to the user.
     */
    public interface reportVideoListener {
        void onResponse();

        void onError(String error);
    }
}
