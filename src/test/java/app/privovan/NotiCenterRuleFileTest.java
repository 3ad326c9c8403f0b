package app.privovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Statics.waitFor;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.sun.net.httpserver.HttpServer;
import com.transsion.lockscreen.noti.NotificationCfgProvider;
import com.transsion.lockscreen.noti.NotifySettingsDbHelper;
import com.transsion.noticenter.FloatProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.guard.SystemUtils;
import notidb.NotiDbHelper;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotiCenterRuleFileTest {
    private Application app;
    private ContentResolver resolver;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Statics.reset(NotiDbHelper.class, "instance");
        Statics.reset(NotiCenterManager.class, "instance");
        Statics.reset(NotifySettingsDbHelper.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        SystemUtils.isSupportNotiList = false;
        Robolectric.setupContentProvider(FloatProvider.class, "com.transsion.noticenter.FloatProvider");
        Robolectric.setupContentProvider(NotificationCfgProvider.class, "com.transsion.locknotification.NotificationCfgProvider");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private List<String> ruleRows() {
        return NotiCenterTest.column(NotiDbHelper.getInstance(app).getReadableDatabase()
                .query("pkg_rule_list", null, null, null, null, null, "pkg"), "pkg");
    }

    private List<String> list(String uri) {
        return NotiCenterTest.column(resolver.query(Uri.parse(uri), null, null, null, null), "pkg");
    }

    @Test
    public void ruleFileIsDownloadedAndFollowsInstalls() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules.txt", exchange -> {
            byte[] body = "com.launch:swh=0;\ncom.absent:swh=1;\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        NotiCenterTest.install(app, "com.launch", true);

        NotiCenterManager.getInstance().onServiceCreate(app);
        RemoteConfigGetter.onConfigChanged("os_noti_center_url", null,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/rules.txt");
        waitFor(() -> ruleRows().equals(List.of("com.launch")));

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.launch")));
        assertTrue(ruleRows().isEmpty());
        lbm.sendBroadcastSync(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.launch")));
        waitFor(() -> ruleRows().equals(List.of("com.launch")));
    }
}
