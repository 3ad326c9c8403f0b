/*
 * Holds process-wide static settings, a debug flag and three URLs set from outside, plus a
 * first-boot timestamp kept in the app's private shared preferences.
 */
package jobs;

import android.content.Context;
import android.util.Log;

public class Obdaza extends ObdazaBase{


    public static boolean debug = false;


    public static String testApi = "release";

    public static String apiBaseUrl = "";
    public static String hostUrl = "";
    public static String serverUrl = "";

    public Obdaza(){
    }

    public void start(Context context) {
        // start always resets debug to false, whatever was set before, and then logs the values.
        debug = false;
        Log.i("Obdaza", "onCreate: start Obdaza with DEBUG = " + debug
                + ", TEST_API  = "+ testApi);
    }

    public static String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public static String getHostUrl(){
        return hostUrl;
    }

    public static void setApiBaseUrl(String apiBaseUrl) {
        Obdaza.apiBaseUrl = apiBaseUrl;
    }

    public static String getServerUrl(){
        return serverUrl;
    }


    public static void setServerUrl(String url) {
        serverUrl= url;
    }

    public static void setHostUrl(String url) {
        hostUrl = url;
    }


    public static void recordFirstBootTime(Context context) {
        // Overwrites any earlier value, so each call moves the first boot time to now.
        context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE)
                .edit()
                .putLong("KEY_OF_FIRST_BOOT_TIME", System.currentTimeMillis())
                .apply();
    }

    public static long getFirstBootTime(Context context) {
        return  context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE)
                .getLong("KEY_OF_FIRST_BOOT_TIME", 0);
    }

    public static long daysSinceFirstBoot(Context context) {
        // With no stored time the default 0 makes the result the days since the epoch; a delta of
        // 90,000,000 ms divided by 86,400,000 gives 1, as the division truncates.
        long ft = getFirstBootTime(context);
        long delta = System.currentTimeMillis() - ft;
        return delta / (24 * 60 * 60 * 1000);
    }

}
