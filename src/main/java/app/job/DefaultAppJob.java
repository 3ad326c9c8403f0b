package app.job;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import app.athena.AthenaDelegator;
import app.device.info.DeviceInfo;
import jobs.PeriodicSubJob;
import jobs.SubJobListener;

/**
 * Periodic job that reports the holder of six default-app slots, one event per slot, each tagged
 * with a category code: 1 SMS, 2 dialer, 3 gallery, 4 home, 5 browser, 6 input method.
 */
public class DefaultAppJob extends PeriodicSubJob {
    /**
     * One week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    public static final long DEFAULT_APP_INFO_INTERVAL = 7 * 24 * 60 * 60 * 1000L;

    public DefaultAppJob(SubJobListener listener, Context context) {
        super(listener, context, DEFAULT_APP_INFO_INTERVAL, "default_app");
    }

    /**
     * Returns the first browser role holder, or "" when the role has no holder or the lookup
     * failed. doJob treats "" as no default.
     */
    private String getDefaultBrowser() {
        List<String> roleBrowser = getRoleHolders(RoleManager.ROLE_BROWSER);
        if (roleBrowser != null && roleBrowser.size() > 0) {
            return roleBrowser.get(0);
        } else {
            return "";
        }
    }

    /**
     * Calls the PackageManager method by reflection for user 0. If the method is absent on this
     * build or throws, the result stays "". A null return is also treated as empty by doJob.
     */
    private String getDefaultGallery() {
        String defaultGallery = "";
        try {
            Method methodGetDefaultGallery = PackageManager.class.getMethod("getDefaultGallerPackageNameAsUser", int.class);
            defaultGallery = (String) methodGetDefaultGallery.invoke(context.getPackageManager(), 0);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return defaultGallery;
    }

    /**
     * The setting holds package/component, and only the part before the slash is kept, e.g.
     * "com.x/.Ime" gives "com.x". Returns null, not "", when the setting is unset or empty.
     */
    private String getDefaultInputMethod() {
        String s = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        String defaultInputMethod = null;
        if (s != null && !s.isEmpty()) {
            defaultInputMethod = s.substring(0, s.indexOf("/"));
        }
        return defaultInputMethod;
    }

    private String getDefaultHome() {
        List<String> roleHome = getRoleHolders(RoleManager.ROLE_HOME);
        if (roleHome != null && roleHome.size() > 0) {
            return roleHome.get(0);
        } else {
            return "";
        }
    }

    private String getDefaultDialer() {
        List<String> roleDialer = getRoleHolders(RoleManager.ROLE_DIALER);
        if (roleDialer != null && roleDialer.size() > 0) {
            return roleDialer.get(0);
        } else {
            return "";
        }
    }

    private String getDefaultSms() {
        List<String> roleSms = getRoleHolders(RoleManager.ROLE_SMS);
        if (roleSms != null && roleSms.size() > 0) {
            return roleSms.get(0);
        } else {
            return "";
        }
    }

    /**
     * Returns null instead of throwing when the reflective call is unavailable or fails, so every
     * caller checks for null before size().
     */
    private List<String> getRoleHolders(String type) {
        List<String> roleHolders = null;
        try {
            Method methodGetRoleHolders = RoleManager.class.getMethod("getRoleHolders", String.class);
            roleHolders = (List<String>) methodGetRoleHolders.invoke(context.getSystemService(Context.ROLE_SERVICE), type);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return roleHolders;
    }

    @Override
    public void doJob() {
        // One timestamp is shared by all six events, so they carry the same snapshot time.
        String eventTime = DeviceInfo.formatDateTime(System.currentTimeMillis());

        // Every slot follows the same pattern. An empty holder sends a blank event. Otherwise
        // version and installer come from PackageManager, and a holder that cannot be resolved
        // falls back to the same blank event. Each slot therefore always yields exactly one event.
        String sms = getDefaultSms();
        if (TextUtils.isEmpty(sms)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 1);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(sms, 8192);
                // The installer can be null when none is recorded, and it is passed on as is.
                String installerPkg = pm.getInstallerPackageName(sms);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(sms, eventTime, packageVersionName, installerPkg, 1);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 1);
            }
        }

        String dialer = getDefaultDialer();
        if (TextUtils.isEmpty(dialer)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 2);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(dialer, 8192);
                String installerPkg = pm.getInstallerPackageName(dialer);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(dialer, eventTime, packageVersionName, installerPkg, 2);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 2);
            }
        }

        String gallery = getDefaultGallery();
        if (TextUtils.isEmpty(gallery)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 3);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(gallery, 8192);
                String installerPkg = pm.getInstallerPackageName(gallery);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(gallery, eventTime, packageVersionName, installerPkg, 3);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 3);
            }
        }

        String home = getDefaultHome();
        if (TextUtils.isEmpty(home)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 4);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(home, 8192);
                String installerPkg = pm.getInstallerPackageName(home);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(home, eventTime, packageVersionName, installerPkg, 4);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 4);
            }
        }

        String browser = getDefaultBrowser();
        if (TextUtils.isEmpty(browser)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 5);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(browser, 8192);
                String installerPkg = pm.getInstallerPackageName(browser);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(browser, eventTime, packageVersionName, installerPkg, 5);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 5);
            }
        }

        String inputMethod = getDefaultInputMethod();
        if (TextUtils.isEmpty(inputMethod)) {
            AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 6);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo appDefaultPackageInfo = pm.getPackageInfo(inputMethod, 8192);
                String installerPkg = pm.getInstallerPackageName(inputMethod);
                String packageVersionName = appDefaultPackageInfo.versionName;
                AthenaDelegator.getInstance(context).trackDefaultApp(inputMethod, eventTime, packageVersionName, installerPkg, 6);
            } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
                AthenaDelegator.getInstance(context).trackDefaultApp("", eventTime, "", "", 6);
            }
        }

        // Reports success even when some slots were blank, because success here means all six
        // events were issued.
        finish(true);
    }

    @Override
    public boolean isReady() {
        // The job stays idle while this feature id is unsupported, whatever the periodic schedule
        // in super.isReady() says.
        if (!AthenaDelegator.isSupported(10257011L)) return false;
        return super.isReady();
    }
}
