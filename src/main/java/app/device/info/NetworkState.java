package app.device.info;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The process role: full (primary) in the app's main process, cloud (secondary) in another process
 * of the app ("com.obdaza:…").
 */
public class NetworkState {

    private static String processName(Context context) {
        String name = Application.getProcessName();
        return name != null ? name : context.getPackageName();
    }

    public static boolean isPrimaryNetwork(Context context) {
        return context.getPackageName().equals(processName(context));
    }

    public static boolean isSecondaryNetwork(Context context) {
        return processName(context).startsWith(context.getPackageName() + ":");
    }

    public static boolean checkFullMode(Context context) {
        return isPrimaryNetwork(context);
    }

    public static boolean checkCloudMode(Context context) {
        return isSecondaryNetwork(context);
    }

    public static void handleDefaultMode(Context context) {
        Log.i("NetworkState", "no service in process " + processName(context));
    }
}
