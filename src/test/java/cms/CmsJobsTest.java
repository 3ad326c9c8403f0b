package cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;
import com.obdaza.hola.cms.bean.CMSConfigBean;
import com.obdaza.hola.cms.bean.ProcessControl;
import com.obdaza.hola.cms.bean.RuleListBean;

import config.ConfigCenter;
import config.LoopbackHttps;
import privovan.AppControlDatabaseHelper;
import testsupport.Statics;
import util.ContextHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** CMS: the rule fetch into the CMS database, and the interceptor chain on a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CmsJobsTest {
    private static final String RULES = "{\"processControl\":{\"appOneDayMaxControl\":2,\"appTimeIntervalControl\":2},"
            + "\"threshold\":{\"messageRepeat\":{\"thresholdStart\":80.0,\"thresholdEnd\":100.0,\"condition\":1}},"
            + "\"appRuleList\":{\"appRule\":[{\"pkgName\":\"com.ad.one\",\"appOneDayMaxSize\":0,"
            + "\"appRepeatTime\":0,\"appTimeInterval\":0,\"appDisableShowTime\":\"\"}],"
            + "\"generalRule\":{\"appTimeInterval\":600}},"
            + "\"appWhiteList\":[\"com.ad.one\",\"com.ad.two\"],\"keywordsUrl\":[]}";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        com.obdaza.cloudControl.Keys.set();
    }

    private JobState post(NotificationInterceptor interceptor, String pkg) {
        Notification notification = new Notification.Builder(app, "c").setContentTitle("Sale")
                .setContentText("Big sale today").build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, "t", Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        return interceptor.intercept(sbn, new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT), app);
    }

    @Test
    public void configJobFetchesTheRulesIntoTheCmsDatabase() throws Exception {
        app.getSharedPreferences("com.obdaza.cms", 0).edit().putInt("cms_key_switch", 1).commit();
        LoopbackHttps kernel = new LoopbackHttps("kernel.vendor.example");
        try {
            ConfigCenter.getInstance("com.obdaza.cms").put("generalRule", null);
            kernel.answer("/cms/msg/getMsgConfig", new JSONObject().put("data", new JSONObject(RULES)).toString());
            new CmsConfigUpdateJob(null, app).doJob();
            assertEquals("POST", kernel.requests.poll(20, TimeUnit.SECONDS).getMethod());
            ConfigCenter cms = ConfigCenter.getInstance("com.obdaza.cms");
            for (int i = 0; i < 200 && !cms.contains("generalRule"); i++) {
                Thread.sleep(50);
            }
            assertEquals(Integer.valueOf(600), ((RuleListBean.GeneralRule) cms.get("generalRule")).appTimeInterval);
            AppControlDatabaseHelper db = new AppControlDatabaseHelper(app);
            assertTrue(db.getInControlPackages().containsAll(List.of("com.ad.one", "com.ad.two")));
            assertTrue(db.isAppRuleEnabled("com.ad.one"));
            assertFalse(db.isAppRuleEnabled("com.ad.two"));
        } finally {
            kernel.close();
        }
    }

    @Test
    public void aRuleWithoutSomeValuesStillGetsItsRow() {
        AppControlDatabaseHelper db = new AppControlDatabaseHelper(app);
        db.replaceAppRules(new Gson().fromJson("{\"appRule\":[{\"pkgName\":\"com.ad.three\",\"appOneDayMaxSize\":5}]}",
                RuleListBean.class));
        assertEquals(Long.valueOf(5), db.getOneDayMaxSize("com.ad.three"));
    }

    @Test
    public void interceptorChainBlocksByTheRulesAndPassesTheRest() {
        CMSConfigBean bean = new Gson().fromJson(RULES, CMSConfigBean.class);
        NotificationInterceptor interceptor = new NotificationInterceptor(app);
        interceptor.updateAppWhiteList(bean.appWhiteList);
        interceptor.saveRules(bean.appRuleList);
        ConfigCenter cms = ConfigCenter.getInstance("com.obdaza.cms");
        cms.put("processControl", bean.processControl);
        cms.put("generalRule", bean.appRuleList.generalRule);

        // com.ad.one: its own rule allows 0 a day (one-day max).
        JobState one = post(interceptor, "com.ad.one");
        assertTrue(one.completed);
        assertEquals(4, one.priority);
        assertEquals("Sale", one.task.title);

        // com.ad.two: the general rule allows one every 600 s (time interval).
        assertFalse(post(interceptor, "com.ad.two").completed);
        interceptor.saveLanguageList("com.ad.two");
        JobState two = post(interceptor, "com.ad.two");
        assertTrue(two.completed);
        assertEquals(5, two.priority);

        // A disable-show time span that covers the whole day blocks the rest (time disable).
        ProcessControl control = new ProcessControl();
        control.appDisableShowTimeControl = 2;
        RuleListBean.GeneralRule rule = new RuleListBean.GeneralRule();
        rule.appDisableShowTime = "00:00-23:59";
        cms.put("processControl", control);
        cms.put("generalRule", rule);
        JobState three = post(interceptor, "com.ad.three");
        assertTrue(three.completed);
        assertEquals(6, three.priority);
    }

    @Test
    public void aDailyMaximumShowsNoMoreThanItsCount() {
        NotificationInterceptor interceptor = new NotificationInterceptor(app);
        interceptor.updateAppWhiteList(List.of("com.ad.one", "com.ad.four"));
        interceptor.saveRules(new Gson().fromJson("{\"appRule\":[{\"pkgName\":\"com.ad.one\",\"appOneDayMaxSize\":1}]}",
                RuleListBean.class));
        ProcessControl control = new ProcessControl();
        control.appOneDayMaxControl = 2;
        RuleListBean.GeneralRule rule = new RuleListBean.GeneralRule();
        rule.appOneDayMaxSize = 1;
        ConfigCenter cms = ConfigCenter.getInstance("com.obdaza.cms");
        cms.put("processControl", control);
        cms.put("generalRule", rule);
        // com.ad.one by its own rule, com.ad.four by the general rule: one a day each.
        for (String pkg : new String[]{"com.ad.one", "com.ad.four"}) {
            assertFalse(post(interceptor, pkg).completed);
            interceptor.saveKeywordsUrl(pkg);
            interceptor.saveLanguageList(pkg);
            assertEquals(4, post(interceptor, pkg).priority);
        }
    }

    @Test
    public void storedValuesOutliveARestart() {
        ContextHolder.init(app);
        Statics.reset(ConfigCenter.class, "stores");
        RuleListBean.GeneralRule rule = new RuleListBean.GeneralRule();
        rule.appTimeInterval = 600;
        ConfigCenter.getInstance("com.obdaza.cms").put("generalRule", rule);
        Statics.reset(ConfigCenter.class, "stores");
        assertEquals(Integer.valueOf(600),
                ((RuleListBean.GeneralRule) ConfigCenter.getInstance("com.obdaza.cms").get("generalRule")).appTimeInterval);
    }
}
