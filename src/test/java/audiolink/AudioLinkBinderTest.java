package audiolink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioLinkBinderTest {
    static final String CONFIG = "{enableBinder:true, binderList:["
            + "{enable:true, packageName:'com.a', className:'com.a.S', interval:1000, screenOffBind:false, maxRetryCount:3},"
            + "{enable:true, packageName:'com.b', className:'com.b.S', interval:1000, screenOffBind:true, maxRetryCount:1},"
            + "{enable:true, packageName:'com.c', className:'', screenOffBind:true, maxRetryCount:1},"
            + "{enable:false, packageName:'com.d', className:'com.d.S', screenOffBind:true, maxRetryCount:1}]}";

    /** Stands in for the cloud config provider, answering the binder key. */
    public static class ConfigProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"os_transsion_iotservice_binder"});
            c.addRow(new Object[]{CONFIG});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void await(int expected, IntSupplier actual) throws InterruptedException {
        for (int i = 0; i < 200 && actual.getAsInt() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, actual.getAsInt());
    }

    /** Runs the binders' threads 31 s ahead. */
    private static void advanceBinderThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof android.os.HandlerThread && "AudioLinkBinder".equals(t.getName()) && t.isAlive()) {
                Looper looper = ((android.os.HandlerThread) t).getLooper();
                try {
                    shadowOf(looper).idleFor(Duration.ofSeconds(31));
                } catch (IllegalStateException quit) {
                    // a stopped binder's thread
                }
            }
        }
    }

    private static int failedBinds() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioLinkServiceBinder")) {
            if (item.msg.equals("bindService result :false")) n++;
        }
        return n;
    }

    @Test
    public void bindsByConfigScreenAndRetryLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ConfigProvider.class, "com.obdaza.cloudControl.RemoteConfigProvider");
        ShadowApplication sa = shadowOf(app);
        sa.setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        sa.setComponentNameAndServiceForBindService(new ComponentName("com.a", "com.a.S"), new Binder());
        sa.declareComponentUnbindable(new ComponentName("com.b", "com.b.S"));

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        AudioLinkBinder.init(app);
        // screen off: only the screenOffBind binder com.b starts; its bind fails
        await(1, AudioLinkBinderTest::failedBinds);
        assertEquals(0, sa.getBoundServiceConnections().size());
        // rebinds after 30 s (the interval's floor) until maxRetryCount (1) is passed, then stops
        advanceBinderThreads();
        await(2, AudioLinkBinderTest::failedBinds);
        advanceBinderThreads();
        Thread.sleep(200);
        assertEquals(2, failedBinds());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(1, () -> sa.getBoundServiceConnections().size());
        // the stopped com.b starts again with a fresh retry budget
        await(3, AudioLinkBinderTest::failedBinds);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // com.a is unbound by screen off; com.b (screenOffBind) keeps retrying
        await(0, () -> sa.getBoundServiceConnections().size());
        advanceBinderThreads();
        await(4, AudioLinkBinderTest::failedBinds);
    }
}
