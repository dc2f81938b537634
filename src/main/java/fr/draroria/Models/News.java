/*
 * Holds one top-action entry as plain strings and builds a list of them from a remote JSON feed.
 * getNews sends an asynchronous GET, turns each element of the response's "topActions" array into
 * a News through the setters, and hands the list to a getNewsListener. The caller gets results
 * only through that listener, never as a return value. Fields holding links are kept as strings,
 * and their getters parse a new Uri on every call, so setters taking a Uri only round-trip through
 * toString.
 */
package fr.draroria.Models;

import android.net.Uri;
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

/**
 * Class News
 * <p>
 * News Model
 * <p>
 */
public class News {

    private String title;
    private String subTitle;

    private String type_sport;

    private String club1;
    private String club2;

    private String club1Id;
    private String club2Id;

    private String competiton;
    private String dateVideo;

    private String lieu;
    private String dateNews;

    private String author;
    /**
     * Like the two counters below it, this comes from an integer in the JSON and is stored as its
     * decimal string, so callers doing arithmetic must parse it back.
     */
    private String hitCount;
    private String likeCount;
    private String nbFollowers;

    private String logo1;
    private String logo2;
    private String coverUri;

    /**
     * Stream location in string form; getUri parses it, and getThumbnailUri falls back to it when
     * no thumbnail was set.
     */
    private String uri;
    /**
     * Optional thumbnail location; null until setThumbnailUri is called.
     */
    private String bitmapUri;

    private String video_id;
    private String match_id;
    private String action;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {

        return title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitle() {

        return subTitle;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    /**
     * Parses the stored string each time, so two calls return equal but distinct Uri objects.
     */
    public Uri getCoverlUri() {
        return Uri.parse(coverUri);
    }

    public void setDateNews(String date) {
        this.dateNews = date;
    }

    public String getDateNews() {

        return dateNews;
    }

    public void setTypeSport(String type_sport) {
        this.type_sport = type_sport;
    }

    public String getTypeSport() {

        return type_sport;
    }

    public String getClub1() {

        return club1;
    }

    public void setClub1(String club1) {
        this.club1 = club1;
    }

    public void setClub1Id(String club1Id) {
        this.club1Id = club1Id;
    }

    public void setClub2Id(String club2Id) {
        this.club2Id = club2Id;
    }

    public String getClub1Id() {

        return club1Id;
    }

    public String getClub2Id() {

        return club2Id;
    }

    public void setClub2(String club2) {
        this.club2 = club2;
    }

    public String getClub2() {

        return club2;
    }

    public void setCompetition(String competition) {
        this.competiton = competition;
    }

    public String getCompetiton() {

        return competiton;
    }

    public void setDateVideo(String dateVideo) {
        this.dateVideo = dateVideo;
    }

    public String getDateVideo() {

        return dateVideo;
    }

    public void setLieu(String lieu) {
        this.lieu = lieu;
    }

    public String getLieu() {

        return lieu;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    /**
     * Stores only the string form, so the field can be read back as a Uri through getUri.
     */
    public void setUri(Uri uri) {
        this.uri = uri.toString();
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {

        return action;
    }

    public void setLogo2Uri(Uri uri) {
        this.logo2 = uri.toString();
    }

    public void setLogo1Uri(Uri uri) {
        this.logo1 = uri.toString();
    }

    public Uri getLogo1Uri() {
        return Uri.parse(logo1);
    }

    public Uri getLogo2Uri() {
        return Uri.parse(logo2);
    }

    public void setThumbnailUri(Uri uri) {
        this.bitmapUri = uri.toString();
    }

    /**
     * Prefers the thumbnail and otherwise falls back to the stream location, so an item without a
     * thumbnail still has an image source to show.
     */
    public Uri getThumbnailUri() {

        if (bitmapUri != null) {
            return Uri.parse(bitmapUri);
        }

        return Uri.parse(uri);
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getVideo_id() {

        return video_id;
    }

    public void setMatch_id(String match_id) {
        this.match_id = match_id;
    }

    public String getMatch_id() {

        return match_id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {

        return author;
    }

    public void setHitCount(String hitCount) {
        this.hitCount = hitCount;
    }

    public String getHitCount() {

        return hitCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getLikeCount() {

        return likeCount;
    }

    public void setNbFollowers(String nbFollowers) {
        this.nbFollowers = nbFollowers;
    }

    public String getNbFollowers() {

        return nbFollowers;
    }

    /**
     * Returns at once; the request runs asynchronously and the outcome reaches listener.onResponse
     * or listener.onError from the networking library's callback. The "searchNews" tag lets the
     * library identify this request.
     */
    public static void getNews(final News.getNewsListener listener) {

        AndroidNetworking.get(AppUtils.encodeUrl("https://www.sportclip.example/tops/topActions.json"))
                .setPriority(Priority.IMMEDIATE)
                .setUserAgent(AppUtils.getUserAgent())
                .setTag("searchNews")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray videos = null;
                        try {
                            // Without a "topActions" array the whole response counts as a failure:
                            // onError gets the parse message and the return stops onResponse from
                            // also being called.
                            videos = response.getJSONArray("topActions");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                            return;
                        }
                        // Elements are parsed one by one inside their own try, so a bad element is
                        // logged and skipped while the rest still load; the list can be shorter
                        // than the array, or empty.
                        ArrayList<News> items = new ArrayList<>();
                        for (int i = 0; i < videos.length(); i++) {
                            try {
                                JSONObject video = videos.getJSONObject(i);
                                // Any of these getString calls throws when its key is missing,
                                // which drops the whole element through the catch below.
                                String title = video.getString("topTitle");
                                String subTitle = video.getString("topText");
                                String coverUri = video.getString("topImageURL");
                                String dateNews = video.getString("topDate");
                                String match_id = video.getString("matchID");
                                String type_sport = video.getString("sportID");
                                String video_id = video.getString("id");
                                String author = video.getString("authorID");
                                String action = video.getString("type");

                                String club1 = "";
                                // The alias wins only when it is present, not JSON null and not
                                // empty. For example, club1Alias "" makes club1Name the value, and
                                // a missing club1Name then throws and drops the element.
                                if (!video.isNull("club1Alias") && !video.getString("club1Alias").equals("")) {
                                    club1 = video.getString("club1Alias");
                                } else {
                                    club1 = video.getString("club1Name");
                                }
                                String club2 = "";
                                if (!video.isNull("club2Alias") && !video.getString("club2Alias").equals("")) {
                                    club2 = video.getString("club2Alias");

                                } else {
                                    club2 = video.getString("club2Name");
                                }

                                String club1Id = video.getString("club1ID");
                                String club2Id = video.getString("club2ID");
                                String placeName = video.getString("placeName");

                                String competiton = video.getString("competitionName");
                                String dateVideo = video.getString("date");

                                String uri = video.getString("streamURL");
                                String bitmapUri = video.getString("thumbnailURL");

                                // getInt throws on a value it cannot read as an integer, which
                                // also drops the element; the number is then kept as its decimal
                                // string.
                                String hitCount = String.valueOf(video.getInt("hitCounter"));
                                String likeCount = String.valueOf(video.getInt("likeCounter"));
                                String nbFollowers = String.valueOf(video.getInt("nbFollowersAuthor"));

                                // Default club logo from the app resources
                                String logo1Uri = "android.resource://fr.draroria/2131231103";
                                String logo2Uri = "android.resource://fr.draroria/2131231103";
                                // Each logo URL replaces the default only when present, not JSON
                                // null and not empty, so either club can keep the default while
                                // the other gets its own logo.
                                if (!video.isNull("club1LogoURL") && !video.getString("club1LogoURL").equals("")) {
                                    logo1Uri = video.getString("club1LogoURL");
                                }
                                if (!video.isNull("club2LogoURL") && !video.getString("club2LogoURL").equals("")) {
                                    logo2Uri = video.getString("club2LogoURL");
                                }

                                News item = new News();
                                item.setDateNews(dateNews);
                                item.setTitle(title);
                                item.setSubTitle(subTitle);
                                item.setCoverUri(coverUri);
                                item.setClub1(club1);
                                item.setClub2(club2);
                                item.setClub1Id(club1Id);
                                item.setClub2Id(club2Id);
                                item.setCompetition(competiton);
                                item.setLieu(placeName);
                                item.setTypeSport(type_sport);
                                item.setAuthor(author);
                                item.setDateVideo(dateVideo);
                                // The stream URL goes through Uri.parse and back to a string in
                                // setUri, so the item keeps its string form.
                                item.setUri(Uri.parse(uri));
                                item.setAction(action);
                                item.setVideo_id(video_id);
                                item.setMatch_id(match_id);
                                item.setLikeCount(likeCount);
                                item.setHitCount(hitCount);
                                // Always set here, so items built by getNews take their thumbnail
                                // from thumbnailURL rather than the stream fallback.
                                item.setThumbnailUri(Uri.parse(bitmapUri));
                                item.setLogo1Uri(Uri.parse(logo1Uri));
                                item.setLogo2Uri(Uri.parse(logo2Uri));
                                item.setNbFollowers(nbFollowers);

                                items.add(item);

                            } catch (JSONException e) {
                                Log.e("error parsing Json", "searchVideo");
                            }
                        }
                        // Called after the loop even when every element failed, in which case the
                        // listener receives an empty list.
                        listener.onResponse(items);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // String.valueOf turns a null message into the text "null" before logging,
                        // while the listener still gets the raw message, which may be null.
                        Log.e("error searchMatches", String.valueOf(anError.getMessage()));
                        listener.onError(anError.getMessage());
                    }
                });
    }


    /**
     * Each getNews request ends in exactly one call, to either onResponse or onError.
     */
    public interface getNewsListener {
        void onResponse(ArrayList<News> channelItems);

        void onError(String anError);
    }
}
