/*
 * Decides what happens to a posted notification and keeps the list of controlled packages.
 * intercept copies the notification's fields and the stored CMS settings into an AdRequest. It
 * then runs the request through a RealChain of five interceptors from index 0 and returns the
 * chain's JobState. The rule store, an AppControlDatabaseHelper, is shared by the chain and by the
 * save and white-list methods that CmsConfigUpdateJob calls after a fetch. isInControlList and
 * isSticky are separate checks callers make on a notification.
 */
package cms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.obdaza.hola.cms.bean.ProcessControl;
import com.obdaza.hola.cms.bean.RuleListBean;
import com.transsion.kolun.SlotManager;

import java.util.ArrayList;
import java.util.List;

import privovan.AppControlDatabaseHelper;

import app.athena.AthenaDelegator;

import cms.interceptor.AlgorithmAppRepeatInterceptor;
import cms.interceptor.AlgorithmKeyWordInterceptor;
import cms.interceptor.Interceptor;
import cms.interceptor.OneDayMaxControlInterceptor;
import cms.interceptor.RealChain;
import cms.interceptor.TimeDisableShowInterceptor;
import cms.interceptor.TimeIntervalControlInterceptor;

import jobs.Obdaza;

import config.ConfigCenter;

public class NotificationInterceptor {

    String logTag = "CMSInterceptor";

    private AppControlDatabaseHelper ruleStore;
    private Context context;

    /**
     * Each instance opens its own rule store and initialises SlotManager again, so building one
     * per notification or per fetch repeats that work.
     */
    public NotificationInterceptor(Context ctx) {
        this.ruleStore = new AppControlDatabaseHelper(ctx);
        this.context = ctx;
        SlotManager.getInstance().initConfig(ctx);
    }

    // 从 notification 中获取 AdRequest 拦截器需要的属性
    private AdRequest buildNotificationInfo(StatusBarNotification statusBarNotification, NotificationChannel notificationChannel) {
        String packageName = statusBarNotification.getPackageName();
        Notification notification = statusBarNotification.getNotification();
        int flags = notification.flags;
        // Importance and channel id come from the channel, not from the notification, so
        // notificationChannel must be non-null.
        int importance = notificationChannel.getImportance();
        String channelId = notificationChannel.getId();

        CharSequence titleCharSequence = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // Missing text extras become "", so these five fields never reach the interceptors as
        // null.
        String title = (titleCharSequence == null) ? "" : titleCharSequence.toString();
        CharSequence bigTitleCharSequence = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        String bigTitle = (bigTitleCharSequence == null) ? "" : bigTitleCharSequence.toString();
        CharSequence contentCharSequence = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        String content = (contentCharSequence == null) ? "" : contentCharSequence.toString();
        CharSequence bigContentCharSequence = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        String bigContent = (bigContentCharSequence == null) ? "" : bigContentCharSequence.toString();
        CharSequence subTextCharSequence = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        String subText = (subTextCharSequence == null) ? "" : subTextCharSequence.toString();

        if (Obdaza.debug) {
            Log.d(logTag, "new notification coming, packageName:+" + packageName + " title：" + title + " content:" + content);
        }
        // Holds the notification key from getKey(), not the package name.
        String sbnPkgName = statusBarNotification.getKey();
        int sbnId = statusBarNotification.getId();

        // 判断processControl是否已经存储在ConfigCenter中
        ProcessControl processControl = ConfigCenter.getInstance("com.obdaza.cms").contains("processControl") ? (ProcessControl) ConfigCenter.getInstance("com.obdaza.cms").get("processControl") : null;
        if (processControl == null) {
            processControl = new ProcessControl();
        }

        // 判断通用规则是否已经存储在ConfigCenter中
        RuleListBean.GeneralRule generalRule = ConfigCenter.getInstance("com.obdaza.cms").contains("generalRule") ? (RuleListBean.GeneralRule) ConfigCenter.getInstance("com.obdaza.cms").get("generalRule") : null;
        if (generalRule == null) {
            generalRule = new RuleListBean.GeneralRule();
        }
        int algorithmControl = ConfigCenter.getInstance("com.obdaza.cms").getInt("algorithmControl");
        return new AdRequest(
                packageName, flags, importance, channelId, title,
                bigTitle, content, bigContent, subText, sbnPkgName,
                processControl, generalRule, algorithmControl);
    }

    private List<Interceptor> createFilters(Context ctx) {
        // A fresh list is built on each call. RealChain starts at index 0, so the keyword
        // interceptor is reached first.
        List<Interceptor> filterList = new ArrayList<>();

        filterList.add(new AlgorithmKeyWordInterceptor(ctx));
        filterList.add(new AlgorithmAppRepeatInterceptor(ctx));
        filterList.add(new OneDayMaxControlInterceptor());
        filterList.add(new TimeIntervalControlInterceptor());
        filterList.add(new TimeDisableShowInterceptor());

        return filterList;
    }

    /**
     * @param statusBarNotification param
     * @return 拦截器链的执行结果
     */
    public JobState intercept(StatusBarNotification statusBarNotification, NotificationChannel notificationChannel, Context ctx) {
        // 1.抽离 notification 中的属性信息
        AdRequest adRequest = buildNotificationInfo(statusBarNotification, notificationChannel);
        // 2.设置待执行的拦截器列表
        List<Interceptor> interceptors = createFilters(ctx);
        // 3.创建拦截器链，并执行
        RealChain chain = new RealChain(interceptors, adRequest, ruleStore, 0);
        JobState jobState = chain.proceed(adRequest);

        return jobState;
    }

    // 判断App是否处于管控名单中
    public boolean isInControlList(StatusBarNotification statusBarNotification) {
        // Checks the package against the packages the rule store reports as in control, as set
        // through updateAppWhiteList.
        List<String> processControl = ruleStore.getInControlPackages();
        String packageName = statusBarNotification.getPackageName();
        if (processControl.contains(packageName)) {
            if (Obdaza.debug) {
                Log.d(logTag, packageName + " 在管控名单中");
            }
            // The tracked id joins the notification id and tag with "_"; a null tag gives, for
            // example, "7_null".
            AthenaDelegator.getInstance(context).trackCmsNoticeArrive(packageName,
                    CmsConfigUpdateJob.getTestEnvFlag(),
                    statusBarNotification.getNotification().getChannelId(),
                    statusBarNotification.getId() + "_" + statusBarNotification.getTag());
            return true;
        } else {
            if (Obdaza.debug) {
                Log.d(logTag, packageName + " 不在管控名单中");
            }
        }
        return false;
    }

    public boolean isSticky(Notification notification) {
        int flags = notification.flags;
        // True if any of the foreground-service, ongoing or no-clear flags is set; flags holding
        // only FLAG_ONGOING_EVENT give true.
        return ((flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) || ((flags & Notification.FLAG_ONGOING_EVENT) != 0) || ((flags & Notification.FLAG_NO_CLEAR) != 0);
    }

    public void saveRules(RuleListBean ruleRequest) {
        ruleStore.replaceAppRules(ruleRequest);
    }

    public void saveLanguageList(String language) {
        ruleStore.updateLastShowTime(language);
    }

    public void saveKeywordsUrl(String list) {
        ruleStore.incrementOneDayShowedSize(list);
    }

    public void updateAppWhiteList(List<String> appWhiteList) {
        // The clear step comes before insert and mark, so the marks this call sets are not removed
        // by the call itself.
        ruleStore.clearInControl();
        ruleStore.insertPackages(appWhiteList);
        ruleStore.markInControl(appWhiteList);
    }

}
