/*
 * Static helpers used across the app. They build request URLs and the HTTP user agent, check
 * network and GPS state, and read screen and system-bar sizes. They also turn millisecond strings
 * and UTC server timestamps into local display strings, download tutorial videos into app storage
 * and list browsers that support Custom Tabs. The server-date methods all parse
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" as UTC, move the instant into the device's default time zone through
 * a Calendar, and format fields from it. On a parse failure they print the exception and return
 * null (compareDate returns "0"), while the millisecond-string methods throw NumberFormatException
 * on non-numeric input.
 */
package fr.draroria.Extensions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import fr.draroria.Models.Constants;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Built on first use and then reused; it ends with the device model, so it never changes
     * within a run.
     */
    private static String userAgent;


    public static String getUserAgent(){

        if (userAgent == null) {
            userAgent = "REMATCH-APP-ANDROID-3.64-" + Build.MODEL;
        }
        return userAgent;
    }

    /**
     * Trims the URL and escapes only spaces, so " a b " becomes "a%20b"; every other reserved
     * character passes through unchanged.
     */
    public static String encodeUrl(String url){
        String encodedUrl = url.trim();
        encodedUrl = encodedUrl.replace(" ","%20");

        return encodedUrl;
    }

    /**
     * Escapes ':' and ',' as well as spaces, so comma-joined values from formatUrlQueries reach
     * the server as %2C. The '=' and '&' separators are left alone.
     */
    private static String encodeQueries(String url){
        String encodedUrl = url.trim();
        encodedUrl = encodedUrl.replace(" ","%20");
        encodedUrl = encodedUrl.replace(":","%3A");
        encodedUrl = encodedUrl.replace(",","%2C");

        return encodedUrl;
    }

    /**
     * Turns each key of the JSON object into a key=value pair and appends the joined query to the
     * Constants.urlCloudFront base plus the given path. For example, {"ids":["1","2"]} with path
     * "x" first gives "ids=1,2&". Cutting the trailing '&' gives "ids=1,2", and escaping gives
     * "ids=1%2C2", so the result is the base + "x?ids=1%2C2". Pairs follow the JSONObject's key
     * iteration order.
     */
    public static String formatUrlQueries(JSONObject jsonObject, String url){
        StringBuffer strBuf = new StringBuffer();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            try {
                String value = jsonObject.getString(key);

                //strip JSON array brackets and quotes
                value = value.replaceAll("[\\[\\]\"]", "");
                strBuf.append(key+"="+value+"&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Needs at least one key: with an empty object the buffer is empty, and substring(0, -1)
        // throws StringIndexOutOfBoundsException. The outer encodeUrl then escapes any spaces left
        // in the base or the path.
        return encodeUrl(Constants.urlCloudFront+url + "?" +encodeQueries(strBuf.toString().substring(0,strBuf.toString().length() - 1)));
    }

    public static boolean isNetworkAvailable(Context c ){
        // True only when there is an active network that reports itself connected; having no
        // active network gives false.
        ConnectivityManager ConnectContext = (ConnectivityManager)c.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ConnectContext.getActiveNetworkInfo();
        if(ni != null && ni.isConnected()){
            return true;

        }
        else
            return false;
    }

    /**
     * Checks the GPS provider only, so network-based location being on does not count.
     */
    public static boolean isGPSEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * getRealSize reports the full display height, system bars included.
     * getScreenHeightWithContext below uses getSize, which can leave out the area taken by system
     * decorations such as the navigation bar.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenHeight(Activity a){
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int height = size.y;

        return height;
    }

    public static int getScreenHeightWithContext(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return height;
    }

    public static int dptopx(int dp, Context c) {
        Resources r = c.getResources();
        // applyDimension scales by the display density and the cast drops the fraction: 10 dp at
        // density 2.625 gives 26.25, which returns 26.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Skips null entries and ones already disposed, so it can be called with subscriptions that
     * were never started or have already ended.
     */
    public static void safelyDispose(Disposable... disposables) {
        for (Disposable subscription : disposables) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    /**
     * Reads the system config_showNavigationBar flag. Below API 29 that flag is the answer; from
     * API 29 a set flag counts only when config_navBarInteractionMode is not 2.
     */
    public static boolean hasNavBar(Resources resources)
    {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if(Build.VERSION.SDK_INT < 29) {
            return id > 0 && resources.getBoolean(id);
        } else {
            if (id > 0 && resources.getBoolean(id)) {
                // Check the navigation interaction mode
                int id2 = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
                return resources.getInteger(id2) != 2;
            }
            return false;
        }
    }

    /**
     * Looks up the platform dimension by name and returns 0 when the resource is missing, so
     * callers get no inset rather than an exception.
     */
    public static int virtualNavBarHeight(Resources resources) {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Same lookup as virtualNavBarHeight, for the status bar, with 0 when the resource is missing.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Null or empty input returns false without running the platform email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Reads the string as epoch milliseconds and formats the hour and minute in the device time
     * zone as HH:mm, zero-padded.
     */
    public static String getTimeMillisToLocaleHour(String millis){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(Long.parseLong(millis));

        int heure = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return String.format("%02d:%02d", heure, minute);
    }

    /**
     * Formats minutes and seconds as mm:ss, then drops a single leading zero. In a zone with a
     * whole-hour offset, 65000 ms gives "01:05" and returns "1:05", while "10:05" is kept as is.
     */
    public static String getTimeMillisToLocaleMinute(String millis){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(Long.parseLong(millis));

        int minute = calendar.get(Calendar.MINUTE);
        int seconde = calendar.get(Calendar.SECOND);

        String timeContent = String.format("%02d:%02d", minute, seconde);
        if (timeContent.substring(0, 1).equals("0")){
            timeContent = timeContent.substring(1);
        }
        return timeContent;
    }

    /**
     * The value named month holds the day of the month and the one named day holds the month, so
     * the output reads dd/MM/yyyy.
     */
    public static String getTimeMillisToLocaleDate(String millis){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(Long.parseLong(millis));

        int month = calendar.get(Calendar.DAY_OF_MONTH);
        int day = calendar.get(Calendar.MONTH)+1;
        int year = calendar.get(Calendar.YEAR);

        return String.format("%02d/%02d/%04d", month, day, year);
    }

    /**
     * Returns null when the text does not match the pattern, after printing the exception. The 'Z'
     * is matched as literal text, and the zone comes from setTimeZone, so 14:30 in the input shows
     * as 16:30 on a device set to UTC+2.
     */
    public static String getServerDateToLocaleHour(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedDate = null;
        Date d;
        try {
            d = format.parse(date);
            long millis =  d.getTime();

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(millis);

            int heure = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            formatedDate = String.format("%02d:%02d", heure, minute);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    /**
     * Same parsing as above, giving dd/MM/yyyy in the device time zone, so a late-evening UTC time
     * can fall on the next local day in zones ahead of UTC.
     */
    public static String getServerDateToLocaleDate(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedDate = null;
        Date d;
        try {
            d = format.parse(date);
            long millis =  d.getTime();

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(millis);

            int month = calendar.get(Calendar.DAY_OF_MONTH);
            int day = calendar.get(Calendar.MONTH)+1;
            int year = calendar.get(Calendar.YEAR);

            formatedDate = String.format("%02d/%02d/%04d", month, day, year);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    /**
     * Long.valueOf throws NumberFormatException for non-numeric text; there is no fallback.
     */
    public static Date getStringMillisToDateFormat(String millis){
        Date date = new Date();
        date.setTime(Long.valueOf(millis));

        return date;
    }

    /**
     * Returns the parsed instant, or null when parsing fails.
     */
    public static Date getStringServerDateToDateFormat(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date1 = null;
        try {
            date1 = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date1;
    }

    /**
     * Measures the time elapsed since the UTC timestamp and returns it in its largest non-zero
     * unit, suffixed j for days, h for hours, m for minutes or s for seconds. Each unit is
     * subtracted from the remainder in turn, so 1 day 5 hours gives "1j" and 3 hours 25 minutes
     * gives "3h". A string that does not parse returns "0".
     */
    public static String compareDate(String date) {
        String when = "0";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // GMT gives the same offset as the UTC used by the other parsers; the pattern's 'Z' is
        // only literal text.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date dateOfTheNews;

        try {
            dateOfTheNews = dateFormat.parse(date);

            Long timeDiff = System.currentTimeMillis() - dateOfTheNews.getTime();

            long days = TimeUnit.MILLISECONDS.toDays(timeDiff);
            Long remainMillis = timeDiff - TimeUnit.DAYS.toMillis(days);

            long hours = TimeUnit.MILLISECONDS.toHours(remainMillis);
            remainMillis = remainMillis - TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);
            remainMillis = remainMillis - TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis);

            if (days > 0){
                when = String.valueOf(days) + "j";
            }
            else if (days == 0 && hours > 0){
                when = String.valueOf(hours) + "h";
            }
            else if (hours == 0 && minutes > 0){
                when = String.valueOf(minutes) + "m";
            }
            else if (minutes == 0){
                when = String.valueOf(seconds) + "s";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return when;
    }

    /**
     * Null gives the literal text "null". Spaces become underscores first, then the second pass
     * turns every character other than ASCII letters, digits and spaces into '-', underscores
     * included. So "Club A1!" becomes "Club_A1!" and then "Club-A1-", and accented letters also
     * become '-'.
     */
    public static String removeSpecialCharactersForEstat(String value){
        if (value == null) return "null";

        String text = value.replaceAll(" ", "_");
        text = text.replaceAll("[^A-Za-z0-9 ]","-");
        return text;
    }

    /**
     * Local date as dd-MM-yyyy, or null on a parse failure.
     */
    public static String getServerDateToEstatFullDateFormat(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedDate = null;
        Date d;
        try {
            d = format.parse(date);
            long millis =  d.getTime();

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(millis);

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH)+1;
            int year = calendar.get(Calendar.YEAR);

            formatedDate = String.format("%02d-%02d-%04d",day,month,year);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    /**
     * Only the local hour of the day, two digits from 00 to 23; 14:30 UTC gives "16" on a device
     * set to UTC+2.
     */
    public static String getServerDateToEstatHourFormat(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedDate = null;
        Date d;
        try {
            d = format.parse(date);
            long millis =  d.getTime();

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(millis);

            int day = calendar.get(Calendar.HOUR_OF_DAY);


            formatedDate = String.format("%02d",day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDate;
    }

    public static String getServerDateToWeekDayEstatFormat(String date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedDay = null;
        Date d;
        try {
            d = format.parse(date);
            long millis =  d.getTime();

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(millis);

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the indexes
            // of getWeekdays(), which names the day in the default locale.
            int day = calendar.get(Calendar.DAY_OF_WEEK);


            formatedDay = new DateFormatSymbols().getWeekdays()[day];

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatedDay;
    }

    /**
     * The file lives at tutorials/tutorial_<id>.mp4 under the app's files directory, and nothing
     * is fetched when it already exists. The download runs asynchronously with tag "download",
     * medium priority and the app user agent. On error the file is deleted so the next call tries
     * again.
     */
    public static void downloadTutorialVideo(String tutorialId, Context context){
        File f = new File(context.getFilesDir().getPath() + "/tutorials/tutorial_" + tutorialId + ".mp4");
        if (!f.exists()){
            f.delete();
            AndroidNetworking.download("https://media.example/tutos-app/tutorial_" + tutorialId + ".mp4",context.getFilesDir().getPath() + "/tutorials", "tutorial_" + tutorialId + ".mp4")
                    .setTag("download")
                    .setPriority(Priority.MEDIUM)
                    .setUserAgent(AppUtils.getUserAgent())
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {}
                        @Override
                        public void onError(ANError error) {f.delete();}
                    });
        }
    }

    /**
     * Lists http VIEW handlers in up to four passes, stopping once a pass finds any. The passes
     * are: handlers that also resolve the Custom Tabs service, the same with MATCH_ALL on API 23
     * and later, any handler without the service check, and finally that with MATCH_ALL. Packages
     * whose name contains "chrome" are inserted at index 0, so when several match, the last one
     * found ends up first. The returned list can still be empty.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                if (info.activityInfo.packageName.contains("chrome")){
                    packagesSupportingCustomTabs.add(0, info);
                } else {
                    packagesSupportingCustomTabs.add(info);
                }
            }
        }

        // MATCH_ALL turns off the platform's filtering of query results, so this pass can see
        // handlers the first pass did not.
        if (packagesSupportingCustomTabs.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // 2eme essai
            for (ResolveInfo info : pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);
                // Check if this package also resolves the Custom Tabs service.
                if (pm.resolveService(serviceIntent, 0) != null) {
                    if (info.activityInfo.packageName.contains("chrome")){
                        packagesSupportingCustomTabs.add(0, info);
                    } else {
                        packagesSupportingCustomTabs.add(info);
                    }
                }
            }
        }

        if (packagesSupportingCustomTabs.size() == 0){
            //3eme essai
            for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
                if (info.activityInfo.packageName.contains("chrome")){
                    packagesSupportingCustomTabs.add(0, info);
                } else {
                    packagesSupportingCustomTabs.add(info);
                }

            }
        }

        if (packagesSupportingCustomTabs.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //dernier essai
            for (ResolveInfo info : pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)) {
                if (info.activityInfo.packageName.contains("chrome")){
                    packagesSupportingCustomTabs.add(0, info);
                } else {
                    packagesSupportingCustomTabs.add(info);
                }
            }
        }

        return packagesSupportingCustomTabs;
    }


}
