/*
 * Models a sport's display data as a serializable bean and keeps the sport catalogue as a JSON
 * array string in AppSharedPreference. getSports downloads that catalogue, caches it and
 * prefetches its icons. The static lookups read only that cached string and search it by id or
 * label, so they depend on getSports having stored it first. If the cached text can't be parsed,
 * or a row lacks a key they read, the catch-all ends the search and each helper returns its
 * default. changeCurrentSport and selectUniqueSport also copy the chosen row into the
 * current-sport preferences.
 */
package fr.draroria.Models;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.bumptech.glide.Glide;

import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.Firebase.FirebaseMessagingHelper;
import fr.draroria.Initializer;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sport implements Serializable {

    private static final long serialVersionUID = -7060210544604664481L;

    public Sport() {
    }

    /**
     * Package-private, unlike the other fields, and only setType and getType touch it in the code
     * shown.
     */
    int type;

    //Properties Sport
    private String sportId;
    private String name;
    private String pointName;
    /**
     * The four Uri fields are read and written only through their getters and setters; the static
     * helpers below work on the URL strings in the cached JSON, not on these fields.
     */
    private Uri iconUri;
    private Uri wowIconUri;
    private Uri pointIconUri;
    private Uri failIconUri;

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }
    public String getSportId() {
        return sportId;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }
    public String getPointName() {
        return pointName;
    }

    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }
    public Uri getIconUri() {
        return iconUri;
    }

    public void setWowIconUri(Uri wowIconUri) {
        this.wowIconUri = wowIconUri;
    }
    public Uri getWowIconUri() {
        return wowIconUri;
    }

    public void setPointIconUri(Uri pointIconUri) {
        this.pointIconUri = pointIconUri;
    }
    public Uri getPointIconUri() {
        return pointIconUri;
    }

    public void setFailIconUri(Uri failIconUri) {
        this.failIconUri = failIconUri;
    }
    public Uri getFailIconUri() {
        return failIconUri;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }



    /**
     * Callback for getSports. onResponse carries no data because callers read the result back from
     * AppSharedPreference, and it fires only for a non-empty array, so an empty reply triggers
     * neither method.
     */
    public interface getSportsListener {
        void onResponse();
        void onError(String err);
    }

    /**
     * Issues a GET to Constants.urlRematch + "/sports" with immediate priority and the app user
     * agent, and parses the body as a JSON array.
     */
    public static void getSports(getSportsListener listener) {
        AndroidNetworking.get(Constants.urlRematch + "/sports")
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("sports :", response.toString());
                        // An empty array is ignored, so the previously cached catalogue stays in
                        // place.
                        if (response.length() > 0) {
                            // The whole array is cached before any icon is touched, so the lookups
                            // work even when a row later fails the icon parsing.
                            AppSharedPreference.saveSports(Initializer.getAppContext(), response.toString());
                            for (int i = 0; i<response.length(); i++) {
                                try {
                                    JSONObject row = response.getJSONObject(i);
                                    // downloadOnly(128, 128) only warms Glide's cache. If a row
                                    // lacks one of the four keys, getString throws and that row's
                                    // remaining icons are skipped, but the loop goes on with the
                                    // next row.
                                    Glide.with(Initializer.getAppContext()).load(row.getString("iconURL")).downloadOnly(128, 128);
                                    Glide.with(Initializer.getAppContext()).load(row.getString("wowIconURL")).downloadOnly(128, 128);
                                    Glide.with(Initializer.getAppContext()).load(row.getString("pointIconURL")).downloadOnly(128, 128);
                                    Glide.with(Initializer.getAppContext()).load(row.getString("failIconURL")).downloadOnly(128, 128);
                                } catch (JSONException e) {}
                            }
                            // Called once the loop has started the prefetches; it does not wait
                            // for the downloads to finish.
                            listener.onResponse();
                        }

                    }
                    @Override
                    public void onError(ANError error) {
                        listener.onError(error.getMessage());
                    }
                });
    }

    /**
     * Makes sportId the current sport. It copies that row's id, name and icon URLs into
     * preferences, derives the point word, switches the Firebase topic, starts the tutorial
     * download and clears the saved match.
     */
    public static void changeCurrentSport(Activity context, String sportId) {
        // Unsubscribing runs while the previous sport is still stored, and subscribing runs only
        // after the new one has been written.
        FirebaseMessagingHelper.unsubscribeSportTopic(context);
        String saveSports = AppSharedPreference.retreiveSports(context);
        try {
            JSONArray result = new JSONArray(saveSports);
            if (result.length() > 0) {
                // Every field is read before the id comparison, so any row missing labels.default,
                // iconURL, wowIconURL or failIconURL throws and ends the whole search, even if the
                // wanted sport comes later.
                for (int i = 0; i < result.length() ; i++){
                    JSONObject row = result.getJSONObject(i);
                    String sportName = row.getJSONObject("labels").getString("default");
                    String sportIdRow = row.getString("id");
                    String sportIcon = row.getString("iconURL");
                    String sportWow = row.getString("wowIconURL");
                    String sportFail = row.getString("failIconURL");
                    // With no matching id, the stored sport stays unchanged and the steps below
                    // still run using the old name.
                    if (sportIdRow.equals(sportId)) {
                        AppSharedPreference.setSportId(context, sportIdRow);
                        AppSharedPreference.setSportName(context, sportName);
                        AppSharedPreference.setSportIcon(context, sportIcon);
                        AppSharedPreference.setSportWow(context, sportWow);
                        AppSharedPreference.setSportFail(context, sportFail);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }

        // The checks are substring tests taken in order, so "Football Américain" must be checked
        // before "Football", which it also contains. "Football Américain" gives Touchdown, "Hockey
        // sur glace" gives But, and an unlisted name gives Point.
        if (AppSharedPreference.getSportName(context).contains("Football Américain")) {
            AppSharedPreference.setSportPoint(context, "Touchdown");
        } else if (AppSharedPreference.getSportName(context).contains("Football") || AppSharedPreference.getSportName(context).contains("Handball") || AppSharedPreference.getSportName(context).contains("Rink") || AppSharedPreference.getSportName(context).contains("Hockey")) {
            AppSharedPreference.setSportPoint(context, "But");
        } else if (AppSharedPreference.getSportName(context).contains("Rugby")) {
            AppSharedPreference.setSportPoint(context, "Essai");
        } else if (AppSharedPreference.getSportName(context).contains("Basketball") || AppSharedPreference.getSportName(context).contains("Basket 3x3")) {
            AppSharedPreference.setSportPoint(context, "Panier");
        } else if (AppSharedPreference.getSportName(context).contains("Volley")) {
            AppSharedPreference.setSportPoint(context, "Smash");
        } else if (AppSharedPreference.getSportName(context).contains("Dodgeball")) {
            AppSharedPreference.setSportPoint(context, "Catch");
        } else {
            AppSharedPreference.setSportPoint(context, "Point");
        }

        FirebaseMessagingHelper.subscribeCurrentSportTopic(context);
        // The tutorial key is the lower-cased name with spaces removed and "é" replaced, so
        // "Football Américain" becomes "footballamericain".
        AppUtils.downloadTutorialVideo(AppSharedPreference.getSportName(context).toLowerCase().replaceAll(" ", "").replaceAll("é", "e"), context);
        // The saved match is cleared after every switch, including one where the id was not found.
        AppSharedPreference.saveMatch(context, null);
    }

    /**
     * Applies the same name-to-point-word rules as changeCurrentSport, but to the cached row with
     * this id and without writing preferences. It returns "Point" when the id is missing, the name
     * is unlisted or parsing fails.
     */
    public static String getPointNameWithSportId(String sportId, Context context) {
        String pointSports = "Point";
        String saveSports = AppSharedPreference.retreiveSports(context);
        try {
            JSONArray result = new JSONArray(saveSports);
            if (result.length() > 0) {
                for (int i = 0; i < result.length() ; i++){
                    JSONObject row = result.getJSONObject(i);
                    String sportName = row.getJSONObject("labels").getString("default");
                    String sportIdRow = row.getString("id");
                    if (sportIdRow.equals(sportId)) {
                        if (sportName.contains("Football Américain")) {
                            pointSports = "Touchdown";
                        } else if (sportName.contains("Football") || sportName.contains("Handball") || sportName.contains("Rink") || sportName.contains("Hockey")) {
                            pointSports = "But";
                        } else if (sportName.contains("Rugby")) {
                            pointSports = "Essai";
                        } else if (sportName.contains("Basketball") || sportName.contains("Basket 3x3")) {
                            pointSports = "Panier";
                        } else if (sportName.contains("Volley")) {
                            pointSports = "Smash";
                        } else if (sportName.contains("Dodgeball")) {
                            pointSports = "Catch";
                        }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return pointSports;

    }

    /**
     * Returns the iconURL string of the row with this id, or null when no row matches or parsing
     * fails. A row without iconURL aborts the search before its id is checked.
     */
    public static String getSportIconUriWithSportId(String sportId, Context context) {
        String iconUri = null;
        String saveSports = AppSharedPreference.retreiveSports(context);
        try {
            JSONArray result = new JSONArray(saveSports);
            if (result.length() > 0) {
                for (int i = 0; i < result.length() ; i++){
                    JSONObject row = result.getJSONObject(i);
                    String sportIcon = row.getString("iconURL");
                    String sportIdRow = row.getString("id");
                    if (sportIdRow.equals(sportId)) {
                        iconUri = sportIcon;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return iconUri;
    }

    /**
     * Returns the default label of the row with this id, falling back to "Football" when nothing
     * matches or parsing fails.
     */
    public static String getSportNameWithSportId(String sportId, Context context) {
        String sportNameS = "Football";
        String saveSports = AppSharedPreference.retreiveSports(context);
        try {
            JSONArray result = new JSONArray(saveSports);
            if (result.length() > 0) {
                for (int i = 0; i < result.length() ; i++){
                    JSONObject row = result.getJSONObject(i);
                    String sportName = row.getJSONObject("labels").getString("default");
                    String sportIdRow = row.getString("id");
                    if (sportIdRow.equals(sportId)) {
                        sportNameS = sportName;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return sportNameS;
    }

    /**
     * Stores the first row whose default label is exactly "*" as the current sport. Unlike
     * changeCurrentSport, it leaves Firebase topics, the tutorial video and the saved match
     * untouched, and it changes nothing if no row matches.
     */
    public static void selectUniqueSport(Context context) {
        String saveSports = AppSharedPreference.retreiveSports(context);
        try {
            JSONArray result = new JSONArray(saveSports);
            if (result.length() > 0) {
                for (int i = 0; i < result.length() ; i++){
                    JSONObject row = result.getJSONObject(i);
                    String sportName = row.getJSONObject("labels").getString("default");
                    String sportId = row.getString("id");
                    String sportIcon = row.getString("iconURL");
                    String pointIcon = row.getString("pointIconURL");
                    String sportWow = row.getString("wowIconURL");
                    String sportFail = row.getString("failIconURL");
                    // An exact equals test, not contains, so only a label that is precisely "*" is
                    // selected.
                    if (sportName.equals("*")) {
                        AppSharedPreference.setSportId(context, sportId);
                        AppSharedPreference.setSportName(context, sportName);
                        AppSharedPreference.setSportIcon(context, sportIcon);
                        AppSharedPreference.setSportWow(context, sportWow);
                        AppSharedPreference.setSportFail(context, sportFail);
                        if (AppSharedPreference.getSportName(context).contains("Football Américain")) {
                            AppSharedPreference.setSportPoint(context, "Touchdown");
                        } else if (AppSharedPreference.getSportName(context).contains("Football") || AppSharedPreference.getSportName(context).contains("Handball") || AppSharedPreference.getSportName(context).contains("Rink") || AppSharedPreference.getSportName(context).contains("Hockey")) {
                            AppSharedPreference.setSportPoint(context, "But");
                        } else if (AppSharedPreference.getSportName(context).contains("Rugby")) {
                            AppSharedPreference.setSportPoint(context, "Essai");
                        } else if (AppSharedPreference.getSportName(context).contains("Basketball")) {
                            AppSharedPreference.setSportPoint(context, "Panier");
                        } else if (AppSharedPreference.getSportName(context).contains("Volley")) {
                            AppSharedPreference.setSportPoint(context, "Smash");
                        } else if (AppSharedPreference.getSportName(context).contains("Dodgeball")) {
                            AppSharedPreference.setSportPoint(context, "Catch");
                        } else {
                            AppSharedPreference.setSportPoint(context, "Point");
                        }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

}
