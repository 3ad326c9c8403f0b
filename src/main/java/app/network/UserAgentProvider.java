package app.network;

import android.content.Context;

import com.obdaza.BuildConfig;

/**
 * Client name and version for the download User-Agent.
 */
public class UserAgentProvider {

    public static String getClientName(Context context) {
        return context.getPackageName();
    }

    public static String getClientVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
