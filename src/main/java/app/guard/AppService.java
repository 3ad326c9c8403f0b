/*
 * Runs one shared service host that creates, starts and destroys a fixed set of ServiceModule
 * instances and passes keep-alive and command calls on to a BackgroundController delegate.
 * onServiceCreate builds the module list, adding FoldStateTracker only on foldable or flip
 * devices, calls create on each module and then registers a local connectivity receiver. start
 * runs each module's start once, and onServiceDestory unregisters the receiver and destroys and
 * clears the modules. Each delegate forwarder does nothing until setDelegate supplies a
 * controller. A change from offline to online builds and runs a HolaUpdateJob on the background
 * executor.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jobs.InitializableService;
import jobs.SubJob;
import jobs.SubJobListener;

import control.BackgroundController;
import control.CommandListener;
import control.KeepAliveListener;

import app.device.info.BackgroundExecutor;
import app.device.info.ComponentCompat;
import app.device.info.DeviceFeatures;
import app.device.info.DeviceInfo;
import app.devicestate.DemoModeController;
import app.devicestate.FoldStateTracker;
import cms.CmsRemoteDataManager;

public class AppService extends InitializableService {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AppService instance;
    /**
     * Filled in onServiceCreate; start and onServiceDestory walk it in the order the modules were
     * added.
     */
    private final List<ServiceModule> modules = new ArrayList<>();
    /**
     * Set after the first start so later start calls do nothing; no method in this class clears
     * it.
     */
    private boolean started = false;
    public static int defaultMode = ComponentCompat.sdkVersion;
    /**
     * Null until setDelegate; every forwarding method checks it first.
     */
    private BackgroundController delegate;
    private Context appContext;
    private final String prefsName = "activity_shared_preferences";
    private final String lastStartKey = "last_activity_start";
    /**
     * In-memory cache of the persisted start time. Zero means not loaded yet, so a stored value of
     * zero is read from preferences again on each call.
     */
    private long lastActivityStart = 0;
    private ConnectivityReceiver connectivityReceiver;


    public static AppService getInstance() {
        if (instance == null) {
            instance = new AppService();
        }

        return instance;
    }

    /**
     * Like the forwarders below, this passes the call straight to the delegate and does nothing
     * while no delegate is set.
     */
    public void addCallback(CommandListener callback) {
        if(delegate == null)return;
        delegate.addCommandListener(callback);
    }

    public void removePackage(String packageName) {
        if(delegate == null)return;
        delegate.sendCommand(packageName);
    }

    /**
     * Returns an empty string rather than null when no delegate is set.
     */
    public String getName(int groupTag) {
        if(delegate == null)return "";
        return delegate.queryState(groupTag);
    }

    public void removeCallback(CommandListener callback) {
        if(delegate == null)return;
        delegate.removeCommandListener(callback);
    }

    public void recordItem(KeepAliveListener listener) {
        if(delegate == null)return;
        delegate.addKeepAliveListener(listener);
    }

    public void onPackage(String state) {
        if(delegate == null)return;
        delegate.whitelistPackage(state);
    }

    public void setMode(int range) {

        if(delegate == null)return;
        delegate.keepAlive(range);
    }

    public void setState(int mode) {
        if(delegate == null)return;
        delegate.releaseKeepAlive(mode);
    }

    public void logItem(KeepAliveListener context) {
        if(delegate == null)return;
        delegate.removeKeepAliveListener(context);
    }

    /**
     * Each module gets create once with the application context and this host, start at most once
     * through AppService.start, and destroy at service teardown.
     */
    public abstract static class ServiceModule {
        public abstract void create(Context context, AppService host);
        public abstract void start();
        public abstract void destroy();
    }

    /**
     * Keeps the previous connectivity state so that only an offline-to-online change starts an
     * update. lastConnected starts false, so the first broadcast that reports a network also
     * starts one.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean lastConnected = false;

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    final boolean isConnected = DeviceInfo.isNetworkAvailable(context);

                    if (!lastConnected && isConnected) {
                        // The update job runs on the background executor, not on the receiver's
                        // thread. Its null listener means no caller is told the result.
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                createDataSource(null, context.getApplicationContext()).run2();
                            }
                        });
                    }

                    // Updated on every connectivity broadcast, including ones that start no job,
                    // so repeated connected broadcasts do not run the update again.
                    lastConnected = isConnected;
                    break;
            }
        }
    }

    public void dump(PrintWriter pw) {
        CommandManager.getInstance().dump(pw);
    }


    /**
     * Same as createDataSource, but takes a named mode and no listener. Both read the cloud
     * interval from the application context.
     */
    public SubJob createDataSourceNamed(Context context, String mode) {
        return new HolaUpdateJob(null, context.getApplicationContext(), HolaUpdateJob.getCloudInterval(context.getApplicationContext()), mode);
    }

    public SubJob createDataSource(SubJobListener callback, Context context) {
        return new HolaUpdateJob(callback, context.getApplicationContext(), HolaUpdateJob.getCloudInterval(context.getApplicationContext()));
    }

    /**
     * Example: the first call reads 1700 from preferences and caches it. Later calls return 1700
     * without reading preferences until saveLastActivityStart changes it.
     */
    public long getLastActivityStart(Context context) {
        if (lastActivityStart != 0) return lastActivityStart;
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        lastActivityStart = sharedPreferences.getLong(lastStartKey, 0);
        return lastActivityStart;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);

        appContext = context;

        // Modules are created, started and destroyed in the order they are added here.
        modules.add(NotificationFilter2.getInstance());
        modules.add(LockscreenFilter.getInstance());

        modules.add(CommandManager.getInstance());
        modules.add(CmsRemoteDataManager.getInstance());
        modules.add(DemoModeController.getInstance());

        if (DeviceFeatures.foldableScreenSupport || DeviceFeatures.flipScreenSupport) {
            modules.add(FoldStateTracker.getInstance());
        }

        // Every module gets the same application context and this instance as its host.
        for (ServiceModule module : modules) {
            module.create(appContext, this);
        }

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        connectivityReceiver = receiver;
        // Registered through LocalBroadcastManager, so it only receives connectivity intents sent
        // through that manager within this process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, connectivityFilter);
    }

    @Override
    public void onServiceDestory() {
        // The null check and the reset make a second teardown skip the unregister call.
        if (connectivityReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        for (ServiceModule module : modules) {
            module.destroy();
        }

        // Clearing the list lets a later onServiceCreate rebuild it without duplicates.
        modules.clear();
    }

    public void start() {
        if (started) {
            return;
        }

        for (ServiceModule f : modules) {
            f.start();
        }

        started = true;
    }

    /**
     * Builds a new CommandRequest for the package and passes it the state string to parse.
     */
    public void reportEvent(Context context, String state, String pkgName) {
        new CommandRequest(context, pkgName).parseResult(state);
    }

    public void saveLastActivityStart(Context context, long time) {
        lastActivityStart = time;
        // apply writes asynchronously, but the field is already updated, so getLastActivityStart
        // sees the new value at once.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putLong(lastStartKey, lastActivityStart).apply();
    }

    /**
     * If the service was already created, the host's own package name goes through onPackage to
     * the delegate's whitelistPackage.
     */
    public void setDelegate(BackgroundController delegate) {
        this.delegate = delegate;
        if (appContext != null) {
            onPackage(appContext.getPackageName());
        }
    }
}
