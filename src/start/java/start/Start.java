package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.widget.ILockSettings;
import com.obdaza.CoreApplication;
import com.obdaza.TPMSService;
import com.transsion.noticenter.FloatProvider;

import cloud.CloudServers;

import org.eclipse.paho.android.service.MqttService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The start: runs the program in its Android host, Robolectric, with the project's own classes.
 * CoreApplication starts as Android starts this persistent system app (the native stand-in's keys
 * come from the system properties tpms.holaKey, tpms.cloudKey and tpms.localKey); then the host's
 * part: TPMSService is started as the vendor OS starts it, BOOT_COMPLETED is delivered, and the jobs
 * JobScheduler holds run when it would run them. The app's log goes to the console. It stops after
 * the seconds given (none or 0: when stopped).
 *
 * Usage: start.Start [seconds [answer-folder]]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class Start {
    private static final String TAG = "Start";

    public static void main(String[] args) throws Exception {
        // The run itself is in the sandbox's own copy of this class: the arguments go as properties.
        System.setProperty("start.seconds", args.length > 0 && !args[0].isEmpty() ? args[0] : "0");
        // The stand-in cloud servers' answer folder, or none; the servers start here, before the app.
        File answerDir = args.length > 1 && !args[1].isEmpty() ? new File(args[1]) : null;
        CloudServers cloud = answerDir != null ? CloudServers.start(answerDir) : null;
        // TLS is set up before Robolectric puts Conscrypt first, whose EC parameters JSSE can't use.
        SSLContext.getDefault().getSocketFactory().createSocket().close();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Start: stopped")));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        if (cloud != null) {
            cloud.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Before the application starts. */
    @BeforeClass
    public static void host() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log.i(TAG, "CoreApplication started: " + app);
        // The vendor OS's parts the app reads: the lock-settings service (no credential set) and the
        // notification centre's provider.
        fakeLockSettings();
        Robolectric.setupContentProvider(FloatProvider.class, "com.transsion.noticenter.FloatProvider");
        // The network Android reports: a validated Wi-Fi network. And the app's MqttService (Paho's),
        // bound as Android binds it.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent(app, MqttService.class)));

        Log.i(TAG, "starting TPMSService");
        Robolectric.buildService(TPMSService.class).create().startCommand(0, 1);
        Log.i(TAG, "BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Map<JobInfo, Long> due = new HashMap<>();
        Map<Integer, ServiceController<? extends JobService>> running = new HashMap<>();
        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The host's clock follows the real one; the main looper runs what is due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runJobs(scheduler, due, running);
            Thread.sleep(100);
        }
        Log.i(TAG, seconds + " s passed, stopping");
    }

    /** The platform's lock-settings service, which Robolectric lacks: no credential is set. */
    public static void fakeLockSettings() {
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
                        new Class<?>[]{ILockSettings.class}, (proxy, method, args) ->
                                method.getReturnType() == int.class ? -1
                                        : method.getReturnType() == boolean.class ? false
                                        : method.getReturnType() == long.class ? 0L : null));
    }

    /**
     * As JobScheduler: a periodic job runs when scheduled and then once each interval, a one-off
     * job when its minimum latency has passed, after which it is dropped; a job runs until its
     * service calls jobFinished, then the service is unbound (destroyed).
     */
    @SuppressWarnings("unchecked")
    private static void runJobs(JobScheduler scheduler, Map<JobInfo, Long> due,
                                Map<Integer, ServiceController<? extends JobService>> running) throws Exception {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<Integer, ServiceController<? extends JobService>> job : running.entrySet().toArray(new Map.Entry[0])) {
            if (shadowOf(job.getValue().get()).getIsJobFinished()) {
                JobInfo info = scheduler.getPendingJob(job.getKey());
                if (info != null && !info.isPeriodic()) {
                    scheduler.cancel(job.getKey());
                }
                running.remove(job.getKey());
                Log.i(TAG, "job " + job.getKey() + " finished");
                job.getValue().destroy();
            }
        }
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            Long at = due.get(info);
            if (at == null) {
                due.put(info, at = now + (info.isPeriodic() ? 0 : info.getMinLatencyMillis()));
            }
            if (at <= now && !running.containsKey(info.getId())) {
                Log.i(TAG, "job " + info.getId() + " runs: " + info.getService().getClassName());
                ServiceController<? extends JobService> service = Robolectric.buildService(
                        (Class<? extends JobService>) Class.forName(info.getService().getClassName())).create();
                running.put(info.getId(), service);
                due.put(info, info.isPeriodic() ? now + info.getIntervalMillis() : Long.MAX_VALUE);
                if (!service.get().onStartJob(null)) {
                    service.get().jobFinished(null, false);
                }
            }
        }
    }
}
