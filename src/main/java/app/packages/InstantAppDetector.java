/*
 * Answers whether the app runs as an instant app and keeps the last answer in static fields tied
 * to the application context. On Android O and later the package manager decides; earlier, the
 * answer is whether the instant-apps runtime class loads. The synchronized method guards both
 * fields.
 */
package app.packages;

import android.content.Context;

import util.SdkLevel;

public class InstantAppDetector {
    private static Context cachedContext;

    private static Boolean cachedResult;

    public synchronized static boolean isInstantApp(Context context) {
        Context appContext = context.getApplicationContext();
        // Identity check: a different application context instance forces a fresh lookup.
        if (cachedContext !=  null && cachedResult != null && cachedContext == appContext){
            return cachedResult;
        }
        cachedResult = null;
        if (SdkLevel.isAtLeastO()) {
            cachedResult = appContext.getPackageManager().isInstantApp();
        } else {
            try {
                ClassLoader classLoader = context.getClassLoader();
                classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedResult = Boolean.FALSE;
            }
        }
        cachedContext = appContext;
        return cachedResult;
    }
}
