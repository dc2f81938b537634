/*
 * Represents a match and turns match JSON from the API into either a Match or a Video. A Match
 * holds teams, competition, place and coordinates; a Video is built for video lists. The static
 * requests fetch one match, search matches, look a match up by fedeId, or create one. Each parses
 * the response with getMatchObject or getMatchVideoObject and answers through its own listener
 * interface. Authenticated calls go through User.getIdToken first and send the token as the
 * Authorization header. addMatch can first resolve a nearby Place from the device's last location
 * and add its id to the body before postMatch sends it.
 */
package fr.draroria.Models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import fr.draroria.Extensions.AppUtils;
import fr.draroria.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match implements Serializable, Cloneable {
    /**
     * Fixed serialization version for serialized Match objects.
     */
    private static final long serialVersionUID = 1L;
    // This class represent a match attribute. Can be used to get match from json object (get match route)
    private String id;
    private String club1;
    private String club2;
    private String competition;
    private String competitionId;
    private String sportId;
    private String location;
    private String date;
    private String logo1;
    private String logo2;
    /**
     * Coordinates are kept as text; both are empty when the source item lacked either key.
     */
    private String latitude;
    private String longitude;
    /**
     * getMatchObject always sets 0; the Video objects built in this class get 3 instead.
     */
    private int type;
    /**
     * Holds the JSON text of the "authors" array; for example ["a","b"] is stored as that string
     * and must be parsed again to read.
     */
    private String matchAuthors;

    /**
     * Shallow copy through Object.clone. Every field is a String or an int, so the copy shares
     * immutable values, and setters on one match leave the other unchanged. The class implements
     * Cloneable, so super.clone does not throw here.
     */
    @Override
    public Match clone() {
        Match match = null;
        try {
            match = (Match) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return match;
    }

    public Match() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setClub1(String club) {
        this.club1 = club;
    }

    public String getClub1() {
        return club1;
    }

    public void setClub2(String club) {
        this.club2 = club;
    }

    public String getClub2() {
        return club2;
    }

    public void setCompetition(String competition) {
        this.competition = competition;
    }

    public String getCompetition() {
        return competition;
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }

    public String getSportId() {
        return sportId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Any location containing "personnalise" is replaced by exactly "lieu personnalise", and the
     * field itself is overwritten. So "lieu personnalise 12" reads back as "lieu personnalise"
     * from then on. A null location makes contains throw NullPointerException.
     */
    public String getLocation() {
        if (location.contains("personnalise")) {
            location = "lieu personnalise";
        }
        return location;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setLogo1(String logo1) {
        this.logo1 = logo1;
    }

    public String getLogo1() {
        return logo1;
    }

    public void setLogo2(String logo2) {
        this.logo2 = logo2;
    }

    public String getLogo2() {
        return logo2;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setMatchAuthors(String matchAuthors) {
        this.matchAuthors = matchAuthors;
    }

    public String getMatchAuthors() {
        return matchAuthors;
    }

    /**
     * Builds a Video from one match item. It needs competitionName, date, placeName, videoURL,
     * sportID, club1ID, club2ID, thumbnailURL, id, videoCount and authors. It also needs club1Name
     * and club2Name wherever no alias is used. Any missing key throws JSONException to the caller.
     */
    public static Video getMatchVideoObject(JSONObject item) throws JSONException {
        // A non-empty alias wins over the name. isNull is also true for an absent key, so
        // {club1Alias:"", club1Name:"X"} and {club1Name:"X"} both give "X".
        String club1Name = (!item.isNull("club1Alias") && !item.getString("club1Alias").equals("")) ? item.getString("club1Alias") : item.getString("club1Name");
        String club2Name = (!item.isNull("club2Alias") && !item.getString("club2Alias").equals("")) ? item.getString("club2Alias") : item.getString("club2Name");
        String competitionName = item.getString("competitionName");
        String date = item.getString("date");
        String location = item.getString("placeName");
        String videoUrl = item.getString("videoURL");
        String typeSport = item.getString("sportID");
        String club1Id = item.getString("club1ID");
        String club2Id = item.getString("club2ID");
        // A missing, null or empty logo URL falls back to an android.resource URI for the app's
        // bundled logo drawable, so every Video gets a logo URI.
        String logo1Uri = (!item.isNull("club1LogoURL") && !item.getString("club1LogoURL").equals("")) ? item.getString("club1LogoURL") : "android.resource://fr.draroria/" + R.drawable.svg_rematch_logo;
        String logo2Uri = (!item.isNull("club2LogoURL") && !item.getString("club2LogoURL").equals("")) ? item.getString("club2LogoURL") : "android.resource://fr.draroria/" + R.drawable.svg_rematch_logo;
        String thumbnailUri = item.getString("thumbnailURL");
        String id = item.getString("id");
        // Read as an int, so a non-numeric value throws, then stored as text.
        String videoCount = String.valueOf(item.getInt("videoCount"));
        String matchAuthors = item.getJSONArray("authors").toString();

        String videoDuration;
        String videoDurationMillis;
        // Without a summary duration, the display text is "0:00" and the millisecond text is "0".
        // Otherwise the raw value is kept next to the text AppUtils formats from it.
        if (!item.isNull("summaryDuration")) {
            videoDuration = AppUtils.getTimeMillisToLocaleMinute(item.getString("summaryDuration"));
            videoDurationMillis = item.getString("summaryDuration");
        } else {
            videoDuration = "0:00";
            videoDurationMillis = "0";
        }
        Video video = new Video();
        video.setClub1(club1Name);
        video.setClub2(club2Name);
        video.setClub1Id(club1Id);
        video.setClub2Id(club2Id);
        video.setVideoCount(videoCount);
        video.setCompetition(competitionName);
        video.setLieu(location);
        video.setTypeSport(typeSport);
        video.setDate(date);
        video.setMatch_id(id);
        // Uri.parse does not validate its input, so a malformed URL only fails later, where the
        // Uri is used.
        video.setUri(Uri.parse(videoUrl));
        video.setThumbnailUri(Uri.parse(thumbnailUri));
        video.setLogo1Uri(Uri.parse(logo1Uri));
        video.setLogo2Uri(Uri.parse(logo2Uri));
        video.setMatchAuthors(matchAuthors);
        video.setVideoDuration(videoDuration);
        video.setVideoDurationMillis(videoDurationMillis);
        return video;
    }

    /**
     * Builds a Match from one item. Unlike getMatchVideoObject, it reads no video fields
     * (videoURL, thumbnailURL, videoCount, summaryDuration). Instead it adds the competition id,
     * coordinates and sport id.
     */
    public static Match getMatchObject(JSONObject item) throws JSONException {
        String competitionName = item.getString("competitionName");
        String date = item.getString("date");
        String location = item.getString("placeName");
        // An absent or null competitionID becomes "", so getCompetitionId never returns null for
        // matches built here.
        String competitionId = (item.has("competitionID") && !item.isNull("competitionID")) ? item.getString("competitionID") : "";
        String latitude = "";
        String longitude = "";
        // Coordinates are read only when both keys exist. An item with latitude but no longitude
        // gets two empty strings.
        if (item.has("latitude") && item.has("longitude")) {
            latitude = item.getString("latitude");
            longitude = item.getString("longitude");
        }
        String sportId = item.getString("sportID");
        String club1Name = (!item.isNull("club1Alias") && !item.getString("club1Alias").equals("")) ? item.getString("club1Alias") : item.getString("club1Name");
        String club2Name = (!item.isNull("club2Alias") && !item.getString("club2Alias").equals("")) ? item.getString("club2Alias") : item.getString("club2Name");
        String logo1Uri = (!item.isNull("club1LogoURL") && !item.getString("club1LogoURL").equals("")) ? item.getString("club1LogoURL") : "android.resource://fr.draroria/" + R.drawable.svg_rematch_logo;
        String logo2Uri = (!item.isNull("club2LogoURL") && !item.getString("club2LogoURL").equals("")) ? item.getString("club2LogoURL") : "android.resource://fr.draroria/" + R.drawable.svg_rematch_logo;
        String id = item.getString("id");
        String matchAuthors = item.getJSONArray("authors").toString();

        Match match = new Match();
        match.setId(id);
        match.setClub1(club1Name);
        match.setClub2(club2Name);
        match.setCompetition(competitionName);
        match.setCompetitionId(competitionId);
        // Stored as received; the "personnalise" rewrite happens only when getLocation is read.
        match.setLocation(location);
        match.setLatitude(latitude);
        match.setLongitude(longitude);
        match.setDate(date);
        match.setLogo1(logo1Uri);
        match.setLogo2(logo2Uri);
        match.setSportId(sportId);
        match.setMatchAuthors(matchAuthors);
        match.setType(0);
        return match;
    }

    /******* Download match and its video *******/
    public static void getMatchWithVideos(String match_id, final String action, final getMatchWithVideosListener listener) {
        String url = Constants.urlRematch + "/matches/" + match_id;
        AndroidNetworking.get(url)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject item) {
                        Log.e("respMatch", item.toString());
                        Video video;
                        try {
                            video = Match.getMatchVideoObject(item);
                            video.setAction(action);
                            video.setType(3);
                            listener.onResponse(video);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error parsing Json", "getMatch");
                            listener.onError();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("errorGetMatch", "errorGetMatch");
                        listener.onError();
                    }
                });


    }

    /**
     * GET with no body, so the filters in params go into the URL that AppUtils.formatUrlQueries
     * builds with the "matches" path.
     */
    public static void getMatchesWithVideos(Context context, JSONObject params, final getMatchesWithVideosListener listener) {
        String url = AppUtils.formatUrlQueries(params, "matches");
        AndroidNetworking.get(url)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .setTag("searchMatchesWithVideos")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respMatchesVideos", response.toString());
                        JSONArray items = null;
                        try {
                            items = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        ArrayList<Video> list_videos = new ArrayList<>();
                        // Each item has its own try, so unparsable entries are logged and skipped.
                        // Every returned Video is marked with action "summary" and type 3.
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                Video video = Match.getMatchVideoObject(items.getJSONObject(i));
                                video.setAction("summary");
                                video.setType(3);
                                list_videos.add(video);
                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchMatch");
                            }
                        }
                        // Runs even when every entry was skipped, so an empty list is possible.
                        listener.onResponse(list_videos);

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchMatches", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });

    }

    /**
     * Result of getMatchWithVideos; a failure carries no message.
     */
    public interface getMatchWithVideosListener {
        void onResponse(Video video);

        void onError();
    }

    public interface getMatchesWithVideosListener {
        void onResponse(ArrayList<Video> list_videos);

        void onError(String msg);
    }


    /******* get matches attribute *******/
    public static void getMatches(JSONObject params, final getMatchesListener listener) {
        // Same URL building as getMatchesWithVideos, but each item goes through getMatchObject. So
        // entries here need no videoURL, thumbnailURL, videoCount or club id keys.
        String url = AppUtils.formatUrlQueries(params, "matches");
        AndroidNetworking.get(url)
                .setPriority(Priority.IMMEDIATE)
                .setTag("getMatches")
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respMatches", response.toString());
                        JSONArray items = null;
                        try {
                            items = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        ArrayList<Match> list_matches = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            try {
                                Match match = Match.getMatchObject(items.getJSONObject(i));
                                list_matches.add(match);
                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchMatch");
                            }
                        }

                        listener.onResponse(list_matches);

                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchMatches", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });

    }

    /**
     * Result of getMatches; the list may be empty when every item failed to parse.
     */
    public interface getMatchesListener {
        void onResponse(ArrayList<Match> match_list);

        void onError(String msg);
    }


    /**
     * Used by getMatchByFedeId. The code 0 is passed on a token failure or an unparsable body;
     * other values come from the library's error code.
     */
    public interface getMatchListener {
        void onResponse(Match match);

        void onError(int status_code);
    }

    /*
     * get a match by his fede id(Id on fff, fhf... site)
     * */
    public static void getMatchByFedeId(String fedeId, String phoneNumber, final getMatchListener listener) {
        final String url = Constants.urlRematch + "/matches/extern" + "?fedeId=" + fedeId;
        User.getIdToken(new User.getIdTokenListener() {
            @Override
            public void onResponse(String token) {
                AndroidNetworking.get(url)
                        .addHeaders("Authorization", token)
                        .setPriority(Priority.IMMEDIATE)
                        .setUserAgent(AppUtils.getUserAgent())
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject item) {
                                try {
                                    Match match = Match.getMatchObject(item);
                                    listener.onResponse(match);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("error parsing Json", "getMatchByFedeId");
                                    listener.onError(0);
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.e("errorGetMatch", String.valueOf(error.getResponse()));
                                // The library's error code for the failed request; for example, a
                                // 404 response arrives here as 404.
                                listener.onError(error.getErrorCode());
                            }
                        });
            }

            @Override
            public void onError() {
                listener.onError(0);
            }
        });
    }


    /**
     * Result of addMatch; on success it carries the id the server gave the new match.
     */
    public interface addtMatchListener {
        void onResponse(String match_id);

        void onError();
    }

    /**
     * Creates a match, first trying to attach the nearest place. The location is used only when
     * userNoLocation is false, both fine and coarse location permissions are granted and GPS is
     * on. Otherwise params goes to postMatch unchanged.
     */
    public static void addMatch(final JSONObject params, final Context context, boolean userNoLocation, final addtMatchListener listener) {
        if (!userNoLocation && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && AppUtils.isGPSEnabled(context)) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // getLastLocation can succeed with a null Location when no recent fix is cached, which
            // is why null is handled below.
            Task<Location> locationTask = fusedLocationProviderClient.getLastLocation();
            locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        JSONObject place_params = new JSONObject();
                        try {
                            place_params.put("latitude", location.getLatitude());
                            place_params.put("longitude", location.getLongitude());
                            // Search radius around the device position, in kilometres.
                            place_params.put("maxDistanceKm", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // params is changed in place. The first returned place's id is added as
                        // "placeID", so the caller's JSONObject carries it afterwards too. With no
                        // place found, or a search error, the match is posted without it.
                        Place.getPlaces(place_params, new Place.getPlacesListener() {
                            @Override
                            public void onResponse(ArrayList<Place> places) {
                                if (places.size() > 0) {
                                    try {
                                        params.put("placeID", places.get(0).getPlaceId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                postMatch(params, listener);
                            }

                            @Override
                            public void onError(String msg) {
                                postMatch(params, listener);
                            }
                        });
                    } else {
                        postMatch(params, listener);
                    }
                }
            });
            // A failed location lookup still posts the match, just without a place.
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    postMatch(params, listener);
                }
            });
        } else {
            postMatch(params, listener);
        }


    }

    /**
     * Sends params to the base URL plus /matches with the user's ID token. The new match id is
     * read from the response's "id" field.
     */
    private static void postMatch(final JSONObject params, final addtMatchListener listener) {
        final String url = Constants.urlRematch + "/matches";
        Log.e("jsonMatch", params.toString());
        User.getIdToken(new User.getIdTokenListener() {
            @Override
            public void onResponse(String token) {
                AndroidNetworking.post(url)
                        .addJSONObjectBody(params)
                        .addHeaders("Authorization", token)
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("matchCreated", response.toString());
                                try {
                                    String match_id = response.getString("id");
                                    listener.onResponse(match_id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("ParsingError", "matchCreate");
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.e("matchCreateError", error.toString());
                                listener.onError();
                            }
                        });
            }

            @Override
            public void onError() {
                // A token failure ends here without any request being sent.
                listener.onError();
            }
        });
    }
}
