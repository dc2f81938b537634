/*
 * Holds one place-search result and fetches a list of them from the server. getPlaces posts the
 * caller's location JSON to the places search path under Constants.urlRematch and turns each
 * element of the response's "items" array into a Place, which goes to a getPlacesListener. A
 * response without "items" is treated as an empty result instead of an error, so onError only
 * follows a failed request.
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

public class Place {

    private String name;
    private String id;
    private double longitude;
    private double latitude;
    /**
     * Distance as sent by the server for this result; it is copied as is, not computed here.
     */
    private double distance;

    public void setPlaceName(String name) {
        this.name = name;
    }

    public String getPlaceName() {

        return name;
    }

    public void setPlaceId(String id) {
        this.id = id;
    }

    public String getPlaceId() {

        return id;
    }


    public void setPlaceLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getPlaceLongitude() {

        return longitude;
    }

    public void setPlaceLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getPlaceLatitude() {

        return latitude;
    }

    public void setPlaceDistance(double distance) {
        this.distance = distance;
    }

    public double getPlaceDistance() {

        return distance;
    }

    /**
     * The location object is sent unchanged as the JSON request body, and the call returns before
     * any answer arrives.
     */
    public static void getPlaces(JSONObject location, final Place.getPlacesListener listener) {

        AndroidNetworking.post(AppUtils.encodeUrl(Constants.urlRematch + "/places/search/"))
                .addJSONObjectBody(location)
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .setTag("searchPlaces")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("placesResp", response.toString());
                        JSONArray places = null;
                        try {
                            places = response.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Replacing a missing array with an empty one means the listener still
                            // gets onResponse, with an empty list.
                            places = new JSONArray();
                        }
                        ArrayList<Place> items = new ArrayList<>();
                        // An element that lacks any of the five keys, or whose coordinates or
                        // distance cannot be read as numbers, is logged and skipped while the
                        // others are kept.
                        for (int i = 0; i < places.length(); i++) {
                            try {
                                JSONObject place = places.getJSONObject(i);
                                String id = place.getString("id");
                                String name = place.getString("name");
                                double longitude = place.getDouble("longitude");
                                double latitude = place.getDouble("latitude");
                                double distance = place.getDouble("distance");

                                Place item = new Place();
                                item.setPlaceName(name);
                                item.setPlaceId(id);
                                item.setPlaceLongitude(longitude);
                                item.setPlaceLatitude(latitude);
                                item.setPlaceDistance(distance);

                                items.add(item);

                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchPlaces");
                            }
                        }
                        // Reached for every successful response, whether or not any element could
                        // be parsed.
                        listener.onResponse(items);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchPlaces", String.valueOf(anError.getMessage()));
                        // The listener receives the library's error message unchanged, which may
                        // be null.
                        listener.onError(anError.getMessage());
                    }
                });
    }

    /**
     * Each getPlaces request ends in exactly one call, to either onResponse or onError.
     */
    public interface getPlacesListener {
        void onResponse(ArrayList<Place> places);

        void onError(String anError);
    }

}
