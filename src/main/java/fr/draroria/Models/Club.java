/*
 * Holds a club's id, display name, follower count, region, sport and logo links, and turns the
 * server's club JSON into either a Club or a Video row marked as a club entry. The network helpers
 * send GET requests through AndroidNetworking, parse the returned object or its items array, and
 * pass the results to the matching listener interface declared here. followClub reads the locally
 * stored follow list to choose between unfollowing and following, and calls goUnfollow or goFollow
 * before any request. It then obtains an id token and sends a DELETE or POST to the club's follow
 * endpoint. On success it reloads the current user's details before reporting completion. Both
 * follow requests share the followClub tag, so a call made while one is in flight returns at once.
 */
package fr.draroria.Models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, so the whole object can be serialized; android.net.Uri is not
 * Serializable, which is why the logo is stored as text.
 */
public class Club implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clubId, nbFollowers, sportId, clubName, logoSponsorUri;
    /**
     * logoUri holds the string form, and setLogoUri and getLogoUri convert to and from Uri.
     */
    private String logoUri, regionId;

    /**
     * Callback for getClub: onResponse receives the parsed club, and onError receives the network
     * error message.
     */
    public interface getClubListener {
        void onError(String error);
        void onResponse(Club club);
    }

    /**
     * Callback for getClubsName; the list holds Club objects, with exact name or alias matches
     * moved to the front.
     */
    public interface getClubsNameListener {
        void onError(String error);
        void onResponse(ArrayList<Club> listeClubs);
    }

    /**
     * Callback for getClubs; despite the parameter name, the list holds Video rows built by
     * getClubVideoObject.
     */
    public interface getClubsListener {
        void onError(String error);
        void onResponse(ArrayList<Video> listeClubs);
    }

    /**
     * followClub calls goFollow or goUnfollow before the network work starts, then reports the
     * outcome through followOnResponse, unfollowOnResponse or onError.
     */
    public interface followClubListener {
        void goFollow();
        void followOnResponse();
        void goUnfollow();
        void unfollowOnResponse();
        void onError();
    }

    public void setClubName(String clubName) { this.clubName = clubName; }
    public String getClubName() { return this.clubName; }

    public void setClubId(String clubId) { this.clubId = clubId; }
    public String getClubId() { return this.clubId; }

    public void setLogoSponsor(String logoSponsor) { this.logoSponsorUri = logoSponsor; }
    public String getLogoSponsor() { return this.logoSponsorUri; }

    public void setSportId(String sportId) { this.sportId = sportId; }
    public String getSportId() { return this.sportId; }

    public void setNbFollowers(String nbFollowers) { this.nbFollowers = nbFollowers; }
    public String getNbFollowers() { return this.nbFollowers; }

    public void setRegionId(String regionId) { this.regionId = regionId; }
    public String getRegionId() { return this.regionId; }

    /**
     * The Uri is stored as its string, and getLogoUri parses it again on each call.
     */
    public void setLogoUri(Uri logoUri) { this.logoUri = logoUri.toString(); }
    public Uri getLogoUri() { return Uri.parse(this.logoUri); }

    /**
     * Maps one club JSON object. The keys id, sportID and regionID are required, and so is name
     * when alias is missing or empty; a missing required key throws JSONException. Example: alias
     * "" with name "FC X" gives clubName "FC X".
     */
    public static Club getClubObject(JSONObject obj) throws JSONException {
        String clubId = obj.getString("id");
        // The alias is used when it is present and non-empty; otherwise the name is used.
        String clubName = (!obj.isNull("alias") && !obj.getString("alias").equals("")) ? obj.getString("alias") : obj.getString("name");
        String sportId = obj.getString("sportID");
        // A null follower count becomes an empty string.
        String nbFollowers = obj.isNull("nbFollowers") ? "" : obj.getString("nbFollowers");
        String regionId = obj.getString("regionID");
        // A missing or empty logoURL falls back to a bundled Android resource URI.
        String logoUri = (!obj.isNull("logoURL") && !obj.getString("logoURL").equals("")) ? obj.getString("logoURL") : "android.resource://fr.draroria/2131231103";
        // Uses has() rather than isNull(), so only an absent key gives the empty string, and a
        // present key is always read with getString.
        String logoSponsorUri = obj.has("sponsorLogoURL") ? obj.getString("sponsorLogoURL") : "";

        Club club = new Club();
        club.setClubName(clubName);
        club.setRegionId(regionId);
        club.setSportId(sportId);
        club.setClubId(clubId);
        club.setLogoUri(Uri.parse(logoUri));
        club.setNbFollowers(nbFollowers);
        club.setLogoSponsor(logoSponsorUri);
        return club;
    }

    /**
     * Builds a Video row from the same club JSON so that clubs can appear in a video list. The
     * club id fills both the node id and the club1 id, the region goes to lieu and the sport to
     * typeSport. Unlike getClubObject, the sponsor logo is not copied.
     */
    public static Video getClubVideoObject(JSONObject obj) throws JSONException {
        String sportId = obj.getString("sportID");
        String clubId = obj.getString("id");
        String regionId = obj.getString("regionID");
        String clubName = (!obj.isNull("alias") && !obj.getString("alias").equals("")) ? obj.getString("alias") : obj.getString("name");
        String nbFollowers = obj.isNull("nbFollowers") ? "" : obj.getString("nbFollowers");
        String logoUri = (!obj.isNull("logoURL") && !obj.getString("logoURL").equals("")) ? obj.getString("logoURL") : "android.resource://fr.draroria/2131231103";

        Video clubVideo = new Video();
        clubVideo.setClub1(clubName);
        clubVideo.setLieu(regionId);
        clubVideo.setTypeSport(sportId);
        clubVideo.setNode_id(clubId);
        clubVideo.setClub1Id(clubId);
        clubVideo.setLogo1Uri(Uri.parse(logoUri));
        clubVideo.setNbFollowers(nbFollowers);
        // Type 8 marks a club entry without a video
        clubVideo.setType(8);

        return clubVideo;
    }

    /**
     * Fetches one club by id at IMMEDIATE priority, with the URL passed through AppUtils.encodeUrl
     * before it is sent.
     */
    public static void getClub(String clubId, final getClubListener listener) {
        AndroidNetworking.get(AppUtils.encodeUrl(Constants.urlRematch + "/clubs/" + clubId))
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Club club = Club.getClubObject(response);

                            listener.onResponse(club);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("errorParsingGetClub", e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // String.valueOf turns a null message into the text "null" for the log,
                        // but the listener receives the raw message.
                        Log.e("errorGetClub", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });
    }

    /**
     * Searches clubs using query parameters that AppUtils.formatUrlQueries builds from json. The
     * request is tagged searchClubs, so it can be matched or cancelled by that tag.
     */
    public static void getClubs(final JSONObject json, final getClubsListener listener) {
        AndroidNetworking.get(AppUtils.formatUrlQueries(json, "clubs"))
                .setPriority(Priority.IMMEDIATE)
                .setTag("searchClubs")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays null when the response has no items array.
                        JSONArray result = null;

                        try {
                            result = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                        ArrayList<Video> clubList = new ArrayList<>();
                        JSONObject jsonObject;
                        // The null check in the loop condition makes a missing items array run
                        // zero times, so the listener receives an empty list.
                        for (int i = 0; result != null && i < result.length(); i++) {
                            try {
                                jsonObject = result.getJSONObject(i);
                                clubList.add(Club.getClubVideoObject(jsonObject));
                            } catch (JSONException e) {
                                // A malformed item is logged and skipped, and the remaining items
                                // are still returned.
                                Log.e("error parsing Json", "searchClub");
                            }
                        }

                        listener.onResponse(clubList);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchClubs", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });
    }

    /**
     * Sends the same query as getClubs but returns Club objects instead of Video rows. It is
     * tagged autoCompleteClubs, separate from searchClubs.
     */
    public static void getClubsName(final JSONObject json, final getClubsNameListener listener) {
        AndroidNetworking.get(AppUtils.formatUrlQueries(json, "clubs"))
                .setPriority(Priority.IMMEDIATE)
                .setTag("autoCompleteClubs")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray result = null;

                        try {
                            result = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String clubName;
                        ArrayList<Club> clubList = new ArrayList<>();
                        JSONObject jsonObject;
                        for (int i = 0; result != null && i < result.length(); i++) {
                            try {
                                jsonObject = result.getJSONObject(i);

                                // Exact name or alias matches go to the top of the list
                                if (json.has("name")) {
                                    // The comparison ignores case because both sides are
                                    // lowercased. Example: the query "psg" matches the alias
                                    // "PSG", so that club is inserted at index 0.
                                    clubName = json.getString("name").toLowerCase();

                                    if(!jsonObject.isNull("alias") && clubName.equals(jsonObject.getString("alias").toLowerCase())) {
                                        // Each exact match is inserted at index 0, so several
                                        // exact matches end up in reverse server order, ahead of
                                        // all other results.
                                        clubList.add(0, Club.getClubObject(jsonObject));
                                    } else if (!jsonObject.isNull("name") && clubName.equals(jsonObject.getString("name").toLowerCase())) {
                                        clubList.add(0, Club.getClubObject(jsonObject));
                                    } else {
                                        clubList.add(Club.getClubObject(jsonObject));
                                    }
                                } else {
                                    // With no name in the query, the server's order is kept
                                    // unchanged.
                                    clubList.add(Club.getClubObject(jsonObject));
                                }


                            } catch (JSONException e) {
                                // Only the bad item is dropped, and the other items are kept.
                                Log.e("err parsing searchClub", e.getMessage());
                            }
                        }

                        listener.onResponse(clubList);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchClubs", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });
    }

    /**
     * Toggles whether the signed-in user follows the club, deciding the direction from locally
     * stored data rather than from the server.
     */
    public static void followClub(final Context context, String clubId, final followClubListener listener) {
        // Returns with no listener callback for a null id, for the literal string "null", or while
        // a request tagged followClub is still running.
        if (clubId == null || clubId.equals("null") || AndroidNetworking.isRequestRunning("followClub")) {
            return;
        }

        try {
            // The stored follow list is a JSON array of objects keyed by idClub, and membership
            // decides the direction. Example: stored [{"idClub":"42"}] with clubId "42" leads to
            // an unfollow.
            JSONArray clubFollowList = new JSONArray(AppSharedPreference.retreiveFollowClub(context));
            Boolean followed = false;

            for (int i = 0; i < clubFollowList.length(); i++) {
                JSONObject cFollow = clubFollowList.getJSONObject(i);
                if (cFollow.getString("idClub").equals(clubId)) {
                    followed = true;
                    break;
                }
            }

            if (followed) {
                // Called before the request so the caller can update its state at once; completion
                // arrives later through unfollowOnResponse or onError.
                listener.goUnfollow();

                final String urlFollow = Constants.urlRematch + "/clubs/" + clubId + "/follow";
                // The id token is fetched first and sent as the Authorization header of the
                // request.
                User.getIdToken(new User.getIdTokenListener() {
                    @Override
                    public void onResponse(String idToken) {
                        AndroidNetworking.delete(urlFollow)
                                .addHeaders("Authorization", idToken)
                                .setPriority(Priority.IMMEDIATE)
                                .setTag("followClub")
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        // Any status outside the 2xx range is reported as onError.
                                        if (response.isSuccessful()) {
                                            // The current user's details are reloaded before
                                            // completion is reported; if that reload fails,
                                            // onError is called even though the DELETE succeeded.
                                            User.getCurrentUserDetails(context, new User.getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.unfollowOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError anError) {
                                                    listener.onError();
                                                }
                                            });
                                        } else {
                                            listener.onError();
                                        }
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        listener.onError();
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                        // Posting to the main looper lets the toast show no matter which thread
                        // delivers this callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } else {
                // Mirrors the unfollow branch, but uses POST and reports success through
                // followOnResponse.
                listener.goFollow();

                final String urlFollow = Constants.urlRematch + "/clubs/" + clubId + "/follow";
                User.getIdToken(new User.getIdTokenListener() {
                    @Override
                    public void onResponse(String idToken) {
                        AndroidNetworking.post(urlFollow)
                                .addHeaders("Authorization", idToken)
                                .setPriority(Priority.IMMEDIATE)
                                .setTag("followClub")
                                .build()
                                .getAsOkHttpResponse(new OkHttpResponseListener() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isSuccessful()) {
                                            // As with unfollow, a failed reload of the user
                                            // details turns a successful POST into onError.
                                            User.getCurrentUserDetails(context, new User.getCurrentUserDetailsListener() {
                                                @Override
                                                public void onResponse(User user) {
                                                    listener.followOnResponse();
                                                }

                                                @Override
                                                public void onError(ANError anError) {
                                                    listener.onError();
                                                }
                                            });
                                        } else {
                                            listener.onError();
                                        }
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        listener.onError();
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
            // If the stored follow list cannot be parsed, only the stack trace is printed, and
            // neither goFollow nor goUnfollow is called.
            e.printStackTrace();
        }
    }
}
