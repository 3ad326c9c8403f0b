/*
 * Watches for package-added intents and, for each one that carries package data, deletes that
 * package's entry in a content provider through BackgroundExecutor. One SnapshotController is
 * shared through getInstance. registerReceiver must be called with a Context before any deletion
 * can happen, and deleteSnapshot is reached only from the receiver.
 */
package app.snapshot;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.info.BackgroundExecutor;

public class SnapshotController {

    /**
     * The instance is built once, when the JVM first initializes this holder class on the first
     * getInstance call.
     */
    static class InstanceHolder {
        static SnapshotController instance = new SnapshotController();
    }

    public static SnapshotController getInstance() {
        return InstanceHolder.instance;
    }

    private SnapshotController() {
    }

    // drops the stored snapshot of a package once that package is (re)installed
    public void registerReceiver(Context context) {
        // Registered through LocalBroadcastManager, the receiver only sees intents sent through
        // that manager in this process that match the filter below.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent.getData() != null) {
                    // For data such as "package:com.example.app" the scheme-specific part is
                    // "com.example.app", which becomes the provider path segment.
                    final String pkgName = intent.getData().getSchemeSpecificPart();
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the Context handed to onReceive, not the one given to
                            // registerReceiver.
                            deleteSnapshot(context, pkgName);
                            Log.d("SnapshotController", "delSnapshotApp By broadcast: " + pkgName);
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void deleteSnapshot(Context context, String pkgName) {
        ContentProviderClient client = null;
        try {
            Uri uri = Uri.parse("content://com.transsion.spacesaversdk.provider/app_snapshot/" + pkgName);
            client = context.getContentResolver().acquireContentProviderClient(uri);
            // acquireContentProviderClient returns null when no provider answers the URI, and the
            // delete is then skipped without a log.
            if (client != null) {
                client.delete(uri, null, null);
            }
        } catch (Exception e) {
            Log.e("SnapshotController", "Failed to delete", e);
        } finally {
            // Closed in finally so the client is released whether delete returned or threw;
            // failures are only logged.
            if (client != null) {
                client.close();
            }
        }
    }

}
