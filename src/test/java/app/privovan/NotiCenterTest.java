package app.privovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Statics.waitFor;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.lockscreen.noti.NotificationCfgProvider;
import com.transsion.lockscreen.noti.NotifySettingsDbHelper;
import com.transsion.noticenter.FloatProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.guard.SystemUtils;
import notidb.NotiDbHelper;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotiCenterTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Statics.reset(NotiDbHelper.class, "instance");
        Statics.reset(NotiCenterManager2.class, "ins");
        Statics.reset(NotifySettingsDbHelper.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        SystemUtils.isSupportNotiList = false;
        Robolectric.setupContentProvider(FloatProvider.class, "com.transsion.noticenter.FloatProvider");
        Robolectric.setupContentProvider(NotificationCfgProvider.class, "com.transsion.locknotification.NotificationCfgProvider");
    }

    /** Installs pkg, with a launcher activity when asked. */
    static void install(Application app, String pkg, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10000 + pkg.length();
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    static List<String> column(Cursor c, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor cur = c) {
            while (cur != null && cur.moveToNext()) out.add(cur.getString(cur.getColumnIndex(column)));
        }
        return out;
    }

    private List<String> list(String uri) {
        return column(resolver.query(Uri.parse(uri), null, null, null, null), "pkg");
    }

    @Test
    public void appRulesApplyStoreAndRestore() {
        install(app, "com.app", false);
        NotiCenterManager2.getInstance().onServiceCreate(app);

        RemoteConfigGetter.onConfigChanged("os_noti_permission_os13", null,
                "{\"noti_app_rule\":[{\"pkg\":\"com.app\",\"rule\":\"banner=0,lockscr=1;\"},"
                        + "{\"pkg\":\"com.later\",\"rule\":\"banner=0;\"}]}");
        String floatList = "content://com.transsion.noticenter.FloatProvider/floatlist";
        String allowed = "content://com.transsion.locknotification.NotificationCfgProvider/allowedlist";
        waitFor(() -> list(floatList).contains("com.app") && list(allowed).contains("com.app"));
        waitFor(() -> column(NotiDbHelper.getInstance(app).queryByType(1, null, null, null), "pkg").size() == 2);
        List<String> origin = column(NotiDbHelper.getInstance(app).queryByType(1, null, "pkg=?", new String[]{"com.app"}), "orgin");
        assertTrue(origin.get(0), origin.get(0).contains("banner=1,lockscr=0"));

        // a package installed later gets its stored rule
        install(app, "com.later", false);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.later")));
        assertTrue(list(floatList).contains("com.later"));

        // dropped from the next push: the original settings come back and the row goes
        RemoteConfigGetter.onConfigChanged("os_noti_permission_os13", null,
                "{\"noti_app_rule\":[{\"pkg\":\"com.later\",\"rule\":\"banner=0;\"}]}");
        waitFor(() -> !list(floatList).contains("com.app") && !list(allowed).contains("com.app"));
        waitFor(() -> column(NotiDbHelper.getInstance(app).queryByType(1, null, null, null), "pkg").equals(List.of("com.later")));
    }

    @Test
    public void channelRulesAreStoredAndBuiltInListsApplyOnce() {
        SystemUtils.isSupportNotiList = true;
        NotiCenterManager2.getInstance().onServiceCreate(app);
        waitFor(() -> app.getSharedPreferences("shared_preference_of_obdaza", 0).getInt("notification_locationlist", 0) == 1);

        RemoteConfigGetter.onConfigChanged("os_noti_permission_ch_os13", null,
                "{\"noti_channel_rule\":[{\"pkg\":\"com.app\",\"rules\":[{\"ch\":\"chat\",\"rule\":\"swh=0;\"}]}]}");
        waitFor(() -> column(NotiDbHelper.getInstance(app).query(null, null, null), "pkg_chid").equals(List.of("com.app##chat")));
        assertFalse(column(NotiDbHelper.getInstance(app).query(null, null, null), "remote").isEmpty());
    }
}
