package app.guard;

import static app.guard.HolaCommandsTest.command;
import static app.guard.HolaCommandsTest.flush;
import static app.guard.HolaCommandsTest.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.transsion.app.ActivityManager;
import com.transsion.common.IbooleanReceipt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Statics;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockscreenFilterTest {
    private Context ctx;
    private ActivityManager.IWindowEventCallback callback;
    private final List<Boolean> answers = new ArrayList<>();
    private final IbooleanReceipt receipt = answers::add;

    @Before
    public void setUp() throws Exception {
        ctx = HolaCommandsTest.setUpHola();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "com.other";
        other.applicationInfo.uid = 10200;
        shadowOf(ctx.getPackageManager()).installPackage(other);
        Statics.reset(LockscreenFilter.class, "instance");
        LockscreenFilter.getInstance().create(ctx, AppService.getInstance());
        List<ActivityManager.IWindowEventCallback> listeners = ActivityManager.instance().windowEventListeners;
        callback = listeners.get(listeners.size() - 1);
        // A LimitAppCommand that keeps com.target off the lock screen makes it the target.
        AppService.getInstance().reportEvent(ctx, reply("[" + command("k1", 4,
                "{\"name\":\"app_no_display_on_lockscreen\",\"value\":1}") + "]", "[]"), "pu");
        flush();
    }

    @Test
    public void theTargetMayDisableTheKeyguardAndIsKeptOffIt() throws Exception {
        callback.onDisableKeyguard(10123, receipt, 1);
        callback.onDisableKeyguard(10200, receipt, 2);
        assertEquals(List.of(true, false), answers);
        assertArrayEquals(new int[]{10123}, ActivityManager.instance().disableKeyguardFilter);
        AppOpsManager appOps = ctx.getSystemService(AppOpsManager.class);
        assertEquals(AppOpsManager.MODE_ERRORED,
                appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 10123, "com.target"));

        callback.onDismissKeyguard(new ComponentName("com.target", "com.target.Main"), receipt, 3);
        callback.onDismissKeyguard(new ComponentName("com.other", "com.other.Main"), receipt, 4);
        assertEquals(List.of(true, false, true, false), answers);

        callback.onWindowsAboveKeyguard(new String[]{"com.other/.Main", "com.target/.Main"}, 5);
        assertArrayEquals(new String[]{"com.target/.Main"}, ActivityManager.instance().keyguardFilters.get(true));
    }

    @Test
    public void liftingTheLimitClearsTheTargetsEntries() throws Exception {
        callback.onWindowsAboveKeyguard(new String[]{"com.target/.Main"}, 1);
        LockscreenFilter.getInstance().setLimitOnLockscreenPkg("com.target", false,
                (app.keepalive.LimitAppCommand) CommandManager.getInstance().getCommand("k1"));
        assertEquals(0, ActivityManager.instance().keyguardFilters.get(true).length);
    }
}
