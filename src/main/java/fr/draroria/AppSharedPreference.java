/*
 * Reads and writes the app's persisted state as static helpers over the application's default
 * SharedPreferences: user, sport, match, video-upload, camera and onboarding values. Each setter
 * opens an editor, writes a single key and commits it synchronously, and each getter reads that
 * same key with its own fallback when nothing was stored. Two values are serialized: the
 * in-progress match goes through Gson as JSON text, and the uploaded-video list is stored as the
 * text of a JSONArray. No field holds runtime state, so callers may pass any Context and every key
 * lands in the same shared file.
 */
package fr.draroria;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import fr.draroria.Models.Match;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSharedPreference {


        /**
         * These are the key names as written on disk. A setter and its getter must use the same
         * constant, and changing a string here leaves values saved under the old name unreadable.
         */
        private static final String PREF_USER_ID = "userid";
        private static final String PREF_USER_NAME = "username";
        private static final String PREF_APM_KEY = "sub";


        /**
         * Social data is kept as whatever string the caller passes, with no parsing in this class.
         * Only the level is stored as an int.
         */
        private static final String PREF_FAVORIS = "favUser";
        private static final String PREF_FOLLOW_CLUB = "followClubUser";
        private static final String PREF_FOLLOW_AUTHOR = "followAuthorUser";
        private static final String PREF_LIKE = "likeUser";
        private static final String PREF_LEVEL = "levelUser";
        private static final String PREF_NUMBER_FOLLOWERS = "nbFollowerUser";

        /**
         * These keys hold fields of the current sport, each saved separately and read back with an
         * empty-string fallback.
         */
        private static final String PREF_SPORTICONURL= "sportIcon";
        private static final String PREF_SPORTNAME = "sportName";
        private static final String PREF_SPORTWOW= "sportWow";
        private static final String PREF_SPORTPOINT= "sportPoint";
        private static final String PREF_SPORTFAIL= "sportFail";
        private static final String PREF_SPORTID= "sportId";

        /**
         * These keys hold the sports text, the Gson match JSON, the video JSON array, the
         * Wi-Fi-only flag and the camera direction int.
         */
        private static final String PREF_SPORTS = "sportsAvailable";
        private static final String MATCH_INPROGRESS = "matchInP";
        private static final String VIDEOUPLOADED = "videoUploaded";
        private static final String UPLOADWIFI = "uploadWifi";
        private static final String CAMERADIRECTION = "cameraDirection";

        /**
         * The global tutorial flag defaults to false, while each first-time screen flag defaults
         * to true until a caller stores false.
         */
        private static final String PREF_TUTORIAL = "tutorial";
        private static final String PREF_FIRSTTIMENEWS = "newsScreen";
        private static final String PREF_FIRSTTIMETV = "tvScreen";
        private static final String PREF_FIRSTTIMECAMERA = "cameraFirstTime";
        private static final String PREF_FIRSTTIMECAMERASKILLS = "cameraSkillsFirstTime";
        private static final String PREF_FIRSTTIMEACCOUNT = "accountScreen";
        private static final String PREF_ACCOUNTViSITEDBEFORE = "accountVisited";


    // default sharedPreferences of the application
        public static SharedPreferences getSharedPreferences(final Context ctx) {
            // Every method in the class resolves its preferences through here, so all keys share
            // the single default file for the package.
            return PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        public static void setUserId(Context context, String userId) {
            // commit writes synchronously on the calling thread before returning, so the value is
            // on disk when this method ends.
            final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString(PREF_USER_ID, userId);
            editor.commit();
        }

        public static String getUserId(Context context) {
            // Returns an empty string rather than null when no id has been saved, so callers test
            // for emptiness, not null.
            return getSharedPreferences(context).getString(PREF_USER_ID, "");
        }

        public static void setUserName(Context context, String text) {
            final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString(PREF_USER_NAME, text);
            editor.commit();
        }

        public static String getUserName(Context context) {
            return getSharedPreferences(context).getString(PREF_USER_NAME, "");
        }

    //******USER CLUB********

    public static void saveLikeUser(Context context, String likeUser) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The put and the commit are chained on one editor, so the single key is written and
        // persisted in one statement.
        editor.putString(PREF_LIKE, likeUser).commit();
    }

    public static String retreiveLikeUser(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        // An empty string comes back when no like data has been saved.
        String likeUser = prefs.getString(PREF_LIKE, "");
        return likeUser;
    }

    public static void saveFollowClub(Context context, String followClub) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_FOLLOW_CLUB, followClub).commit();
    }

    public static String retreiveFollowClub(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        // Falls back to an empty string when nothing was saved for followed clubs.
        String followClub = prefs.getString(PREF_FOLLOW_CLUB, "");
        return followClub;
    }

    public static void saveFollowAuthor(Context context, String followAuthor) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_FOLLOW_AUTHOR, followAuthor).commit();
    }

    public static String retreiveFollowAuthor(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        String followAuthor = prefs.getString(PREF_FOLLOW_AUTHOR, "");
        return followAuthor;
    }

    public static void saveFavUser(Context context, String favorisList) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The favorites text is stored verbatim; any list structure inside it is the caller's
        // concern.
        editor.putString(PREF_FAVORIS, favorisList).commit();
    }

    public static String retreiveFavUser(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        String favorisList = prefs.getString(PREF_FAVORIS, "");
        return favorisList;
    }

    public static void saveNbFollowersUser(Context context, String followersNb) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_NUMBER_FOLLOWERS, followersNb).commit();
    }

    public static String retreiveNbFollowersUser(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        // Falls back to the text "0" rather than an empty string, so an unsaved count still reads
        // as a numeric value.
        String followersNb = prefs.getString(PREF_NUMBER_FOLLOWERS, "0");
        return followersNb;
    }

    public static void saveLevelUser(Context context, int levelUser) {

        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Stored with putInt, so this key must only be read with getInt; SharedPreferences throws
        // a ClassCastException when a key is read as a different type.
        editor.putInt(PREF_LEVEL, levelUser).commit();
    }

    public static int retreiveLevelUser(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        // A user with no saved level reads back as 0.
        int levelUser = prefs.getInt(PREF_LEVEL, 0);
        return levelUser;
    }


    //********SPORT*********

    public static void saveSports(Context context, String textSportArray) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The sports data stays as raw text here; parsing is left to whoever reads it back.
        editor.putString(PREF_SPORTS, textSportArray).commit();
    }

    public static String retreiveSports(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        String textSportArray = prefs.getString(PREF_SPORTS, "");
        return textSportArray;
    }

    public static void setSportName(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Each sport field setter follows the same pattern: one put, then a synchronous commit.
        editor.putString(PREF_SPORTNAME, text);
        editor.commit();
    }

    public static String getSportName(Context context) {
        return getSharedPreferences(context).getString(PREF_SPORTNAME, "");
    }

    public static void setSportIcon(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_SPORTICONURL, text);
        editor.commit();
    }

    public static String getSportIcon(Context context) {
        return getSharedPreferences(context).getString(PREF_SPORTICONURL, "");
    }

    public static void setSportWow(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_SPORTWOW, text);
        editor.commit();
    }

    public static String getSportWow(Context context) {
        return getSharedPreferences(context).getString(PREF_SPORTWOW, "");
    }

    public static void setSportPoint(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_SPORTPOINT, text);
        editor.commit();
    }

    public static String getSportPoint(Context context) {
        return getSharedPreferences(context).getString(PREF_SPORTPOINT, "");
    }

    public static void setSportFail(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_SPORTFAIL, text);
        editor.commit();
    }

    public static String getSportFail(Context context) {
        return getSharedPreferences(context).getString(PREF_SPORTFAIL, "");
    }

    public static void setSportId(Context context, String text) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_SPORTID, text);
        editor.commit();
    }

    public static String getSportId(Context context) {
        // An empty string means no sport id has been saved.
        return getSharedPreferences(context).getString(PREF_SPORTID, "");
    }


    //******MATCH ENCOURS********
    public static void saveMatch(Context context, Match match) {
            final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Gson serializes the match's fields into JSON, so the stored text follows the shape
            // of the Match class at the time of saving.
            Gson gson = new Gson();
            String json = gson.toJson(match);
            editor.putString(MATCH_INPROGRESS, json).commit();
        }

        public static Match getMatch(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            Gson gson = new Gson();
            String json = prefs.getString(MATCH_INPROGRESS, "");
            // When no match has been saved, the lookup falls back to an empty string and null is
            // returned, so callers must handle a null match.
            if (json.toString().equals("")) {
                return null;
            } else {
                // Gson builds a new Match object from the stored JSON on every call, so changes to
                // the returned object are not saved until saveMatch is called again.
                Match match = gson.fromJson(json, Match.class);
                return match;
            }


        }


    //********VIDEOS******
        public static void setVideoUploadedArray(Context mContext, ArrayList<String> staticList) {
            final SharedPreferences.Editor editor = getSharedPreferences(mContext).edit();
            // The list is wrapped in a JSONArray so its strings fit in one text value; a list
            // holding a and b is saved as the text ["a","b"].
            JSONArray a = new JSONArray(staticList);
            editor.remove(VIDEOUPLOADED);
            editor.putString(VIDEOUPLOADED, a.toString());
            editor.commit();
        }

        public static ArrayList<String> getVideoUploadedArray(Context mContext) {
            ArrayList<String> urls = new ArrayList<String>();
            // The sentinel fallback lets the method tell an absent key apart from a stored empty
            // array, which reads back as "[]".
            String json = getSharedPreferences(mContext).getString(VIDEOUPLOADED, "NOPREFSAVED");
            // matches treats its argument as a regular expression, but this pattern has no special
            // characters, so it acts as an exact comparison.
            if (json.matches("NOPREFSAVED")) {
                return getDefaultArray();
            } else {
                try {
                    JSONArray a = new JSONArray(json);
                    // Elements are read back as strings in saved order, so a list saved as
                    // ["a","b"] returns with a at index 0 and b at index 1.
                    for (int i = 0; i < a.length(); i++) {
                        String url = a.getString(i);
                        urls.add(url);
                    }

                    return urls;
                } catch (JSONException e) {
                    // Unparsable stored text yields an empty list instead of an exception, the
                    // same result as when nothing was saved.
                    return getDefaultArray();
                }

            }
        }

        private static ArrayList<String> getDefaultArray() {
            // A fresh list is built on each call, so callers may modify the result without
            // affecting other callers.
            ArrayList<String> urls2 = new ArrayList<String>();
            return urls2;
        }


    //    **********TYPE DE PARTAGE VIDEOS
    public static void setUploadwifi(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException
        // before anything is written.
        editor.putBoolean(UPLOADWIFI, bool);
        editor.commit();

    }
    public static boolean UploadOnlyWifi(Context context) {
        // Defaults to false, so uploads are not limited to Wi-Fi until a caller stores true.
        return getSharedPreferences(context).getBoolean(UPLOADWIFI, false );
    }


    //DIRECTION CAMERA

    public static void saveCameraDirection(Context context, int camDirect) {
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(CAMERADIRECTION, camDirect).commit();
    }

    public static int retreiveCameraDirection(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        // Returns 1 when no direction has been saved.
        int camDirect = prefs.getInt(CAMERADIRECTION, 1);
        return camDirect;
    }


    // TUTORIAL

    public static void setGlobalTutorialCompleted(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // As with the other Boolean setters, a null argument fails on unboxing.
        editor.putBoolean(PREF_TUTORIAL, bool);
        editor.commit();

    }
    public static boolean globalTutorialCompleted(Context context) {
        // Reads false until the tutorial is marked completed.
        return getSharedPreferences(context).getBoolean(PREF_TUTORIAL, false);
    }

    public static void setFirstTimeNews(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_FIRSTTIMENEWS, bool);
        editor.commit();

    }
    public static boolean firstTimeNews(Context context) {
        // Returns true until false is stored, so a fresh install treats the news screen as not yet
        // shown.
        return getSharedPreferences(context).getBoolean(PREF_FIRSTTIMENEWS, true);
    }

    public static void setFirstTimeTv(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_FIRSTTIMETV, bool);
        editor.commit();

    }
    public static boolean firstTimeTv(Context context) {
        // Returns true until setFirstTimeTv stores false.
        return getSharedPreferences(context).getBoolean(PREF_FIRSTTIMETV, true);
    }

    public static void setFirstTimeCamera(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_FIRSTTIMECAMERA, bool);
        editor.commit();

    }
    public static boolean firstTimeCamera(Context context) {
        // The camera flag defaults to true on a fresh install.
        return getSharedPreferences(context).getBoolean(PREF_FIRSTTIMECAMERA, true);
    }


    public static void setFirstTimeCameraSkills(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_FIRSTTIMECAMERASKILLS, bool);
        editor.commit();

    }
    public static boolean firstTimeCameraSkills(Context context) {
        // This flag is kept separately from the plain camera flag, so each one can be cleared on
        // its own.
        return getSharedPreferences(context).getBoolean(PREF_FIRSTTIMECAMERASKILLS, true);
    }

    //FIRST TIME ACCOUNT SCREEN
    public static void setFirstTimeAccount(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_FIRSTTIMEACCOUNT, bool);
        editor.commit();

    }
    public static boolean firstTimeAccount(Context context) {

        // Returns true until the account screen flag is stored as false.
        return getSharedPreferences(context).getBoolean(PREF_FIRSTTIMEACCOUNT, true);
    }


    //ACCOUNT VISITED BEFORE NAVIGATION

    public static void setAccountVisitedBeforeNav(Context context, Boolean bool){
        final SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // The value is committed synchronously under its own key in the shared default file.
        editor.putBoolean(PREF_ACCOUNTViSITEDBEFORE, bool);
        editor.commit();

    }


    }
