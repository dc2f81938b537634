/*
 * Describes one competition and fetches competitions from the search route. getCompetitions posts
 * the caller's filter object, reads the "items" array and maps each entry to a Competition through
 * its setters. Entries that fail to parse are skipped one at a time, so the listener can get a
 * partial or empty list. A response without "items", or a failed request, goes to onError instead.
 */
package fr.draroria.Models;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import fr.draroria.Extensions.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Competition {
    /*
     * This class represent a Competition. Can be used to make a competition object from json (get competition route)
     * */
    private String competitionName;
    private String federationId;
    private String id;
    private String regionId;
    private String categoryId;
    private String sex;
    /**
     * Boxed, so it stays null until set; getCompetitions always sets it from the item's boolean.
     */
    private Boolean isTournament;

    public Competition() {
    }

    public void setCompetitionName(String competitionName) {
        this.competitionName = competitionName;
    }

    public String getCompetitionName() {
        return competitionName;
    }

    /**
     * Writes the field named id; the accessor pair uses the Competition prefix instead.
     */
    public void setCompetitionId(String id) {
        this.id = id;
    }

    public String getCompetitionId() {
        return id;
    }

    public void setFederationId(String federationId) {
        this.federationId = federationId;
    }

    public String getFederationId() {
        return federationId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSex() {
        return sex;
    }

    public void setIsTournament(Boolean isTournament) {
        this.isTournament = isTournament;
    }

    public Boolean isTournament() {
        return isTournament;
    }

    /**
     * params becomes the POST body of the base URL plus /competitions/search, and results come
     * back only through listener.
     */
    public static void getCompetitions(JSONObject params, final getCompetitionsListener listener) {
        String url = Constants.urlRematch + "/competitions/search";
        url = AppUtils.encodeUrl(url);
        AndroidNetworking.post(url)
                .addJSONObjectBody(params)
                .setPriority(Priority.IMMEDIATE)
                .setTag("searchCompetitions")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // If "items" is missing, onError gets the parse message and nothing is listed.
                        JSONArray items = null;
                        try {
                            items = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        ArrayList<Competition> list_competitions = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            // Each item has its own try. An entry missing any of the seven keys,
                            // or with a non-boolean isTournament, is logged and skipped while the
                            // others still load. With five items where one lacks "sex", four are
                            // returned.
                            try {
                                JSONObject aItem = items.getJSONObject(i);
                                String federationId = aItem.getString("federationID");
                                String regionId = aItem.getString("regionID");
                                String categoryId = aItem.getString("categoryID");
                                String id = aItem.getString("id");
                                String name = aItem.getString("name");
                                String sex = aItem.getString("sex");
                                Boolean isTournament = aItem.getBoolean("isTournament");

                                Competition aCompetition = new Competition();
                                aCompetition.setCompetitionName(name);
                                aCompetition.setCompetitionId(id);
                                aCompetition.setFederationId(federationId);
                                aCompetition.setCategoryId(categoryId);
                                aCompetition.setRegionId(regionId);
                                aCompetition.setSex(sex);
                                aCompetition.setIsTournament(isTournament);
                                list_competitions.add(aCompetition);

                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchCompetitions");
                            }
                        }
                        // Called even when every entry was skipped, so an empty list can mean
                        // either no results or no parsable ones.
                        listener.onResponse(list_competitions);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("err searchCompetitions", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });

    }

    /**
     * Result of getCompetitions; onError gets either a JSON parse message or the library's error
     * message.
     */
    public interface getCompetitionsListener {
        void onResponse(ArrayList<Competition> list_competitions);

        void onError(String msg);
    }
}
