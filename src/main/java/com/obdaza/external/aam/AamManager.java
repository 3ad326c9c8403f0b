/*
 * Decides, for each configured package, whether the installed app should be enabled or disabled,
 * using rules keyed by country and by language. It stores those rules through AamDbHelper and
 * reports each outcome through AthenaDelegator. Rules arrive as JSON from two sources: a file
 * named by the system property ro.os.aam.path, applied once per Build.DISPLAY value, and the cloud
 * value held by AamConfigLoader. Both go through syncPackageLists, which writes the database, then
 * updateConfigState, which picks the matching or "default" entry and calls updateAppEnableState.
 * AamReceiver later reuses the stored rules when the locale changes or a package is added.
 */
package com.obdaza.external.aam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.obdaza.cloudControl.AbstractConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.athena.AthenaDelegator;
import jobs.BuildInfo;
import app.remote.RemoteContextListener;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.device.info.PackageUtils;

/**
 * The constructor creates an AamConfigLoader without keeping a reference to it; that loader's load
 * and onValueUpdated overrides are what start all rule processing. attachContext is the
 * RemoteContextListener hook that registers the broadcast receiver.
 */
public class AamManager extends RemoteContextListener {
    private final static String TAG = "AAM";
    private final Context context;
    /**
     * Filled by getInstance on its first call; later calls return this object and ignore the
     * Context they pass.
     */
    private static AamManager instance;

    /**
     * Config loader for "com_obdaza_aam_config". Both load paths hand the work to
     * BackgroundExecutor, so JSON parsing, database writes and PackageManager calls run off the
     * calling thread.
     */
    private class AamConfigLoader extends AbstractConfig {
        /**
         * configValue, read by every load path below, is inherited from AbstractConfig and belongs
         * to the key passed here.
         */
        public AamConfigLoader(Context context) {
            super(context, "com_obdaza_aam_config");
        }

        /**
         * Runs on BackgroundExecutor. The default file is read again when init was never marked
         * done, or when the stored build string differs from Build.DISPLAY, as after a system
         * update. Any cached cloud value is then applied on top, so cloud rules overwrite the
         * defaults for every package both name.
         */
        private void loadLocalConfig() {
            SharedPreferences sharedPreferences = context.getSharedPreferences("appflyer_config_pref", Context.MODE_PRIVATE);
            boolean aamInit = sharedPreferences.getBoolean("aam_init", false);
            String buildNumber = sharedPreferences.getString("aam_init_build_number", null);
            if (!aamInit || buildNumber == null || !buildNumber.equals(Build.DISPLAY)) {
                Log.d(TAG, "aam default data init!");
                initAamDefaultData();
            }

            // With no cloud value, only the default-file rules stay in effect.
            if (TextUtils.isEmpty(configValue)) {
                Log.d(TAG, "onInitDone error, return");
                return;
            }

            parseRemoteConfig(configValue);
        }

        /**
         * Skips the default-file check; onValueUpdated has already rejected an empty value before
         * scheduling this.
         */
        private void loadRemoteConfig() {
            parseRemoteConfig(configValue);
        }

        /**
         * Expects JSON whose AAM_remote_config array holds PackageData entries. Each entry is
         * written to the database before it is applied, so later broadcasts see the same rules.
         * Malformed JSON, a missing array or an entry without configData throws here, and the loop
         * stops; packages after the failing entry are not processed.
         */
        private void parseRemoteConfig(String value) {
            try {
                AamData.AAMRemoteData remoteData = new Gson().fromJson(value, AamData.AAMRemoteData.class);
                for (AamData.PackageData packageData : remoteData.AAM_remote_config) {
                    syncPackageLists(packageData);
                    updateConfigState(packageData);
                }
            } catch (Exception e) {
                Log.e(TAG, "AAMRemoteData e = " + e.getMessage());
            }
        }

        @Override
        protected void load() {
            // Returns at once; the parsing, database writes and PackageManager calls happen on the
            // executor.
            BackgroundExecutor.execute(this::loadLocalConfig);
        }

        @Override
        protected void onValueUpdated() {
            // Checked on the calling thread so an empty update schedules no background work.
            if (TextUtils.isEmpty(configValue)) {
                Log.d(TAG, "onUpdated error, return");
                return;
            }

            BackgroundExecutor.execute(this::loadRemoteConfig);
        }

    }

    public static AamManager getInstance(Context context) {
        if (instance == null) {
            instance = new AamManager(context);
        }

        return instance;
    }

    /**
     * context is assigned before the loader is built, because the loader's methods reach it
     * through the outer instance.
     */
    public AamManager(Context context) {
        this.context = context;
        new AamConfigLoader(context);
    }

    /**
     * With no path or an empty file, it marks init done at once, so the file is not looked for
     * again until Build.DISPLAY changes. After applying all entries, it marks done only if country
     * and language are both known; otherwise the next load repeats the whole pass. A parse or
     * apply exception is logged and also leaves init unmarked.
     */
    private void initAamDefaultData() {
        String aamDefaultPath = DeviceInfo.getSystemProperty("ro.os.aam.path");
        if (TextUtils.isEmpty(aamDefaultPath)) {
            Log.d(TAG, "aamDefaultDataInit aamDefaultPath == null");
            markInitDone();
            return;
        }

        File defaultData = new File(aamDefaultPath);
        String aamDefaultData = DeviceInfo.readFileToString(defaultData);
        if (TextUtils.isEmpty(aamDefaultData)) {
            Log.d(TAG, "aamDefaultDataInit defaultValue = null");
            markInitDone();
            return;
        }
        try {
            AamData.AAMDefaultData defaultData1 = new Gson().fromJson(aamDefaultData, AamData.AAMDefaultData.class);
            List<AamData.PackageData> packageDataList = defaultData1.AAM_default_config;
            for (AamData.PackageData packageData : packageDataList) {
                syncPackageLists(packageData);
                updateConfigState(packageData);
            }

            // Checked after the loop because updateConfigState skips every package while either
            // value is empty; leaving init unmarked makes loadLocalConfig run this pass again once
            // both are set.
            String country = DeviceInfo.getSystemProperty("persist.sys.oobe_country");
            String language = DeviceInfo.getLocale(context);
            if (TextUtils.isEmpty(country) || TextUtils.isEmpty(language)) {
                Log.d(TAG, "aamDefaultDataInit data is empty return, country: " + country
                        + ", language: " + language);
                return;
            }

            markInitDone();
            Log.d(TAG, "aamDefaultDataInit success");
        } catch (Exception e) {
            Log.e(TAG, "aamDefaultDataInit e = " + e.getMessage());
        }
    }

    /**
     * Stores Build.DISPLAY next to aam_init; loadLocalConfig compares both, so a new build string
     * triggers one more default pass. apply() writes to disk asynchronously.
     */
    private void markInitDone() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appflyer_config_pref", Context.MODE_PRIVATE);
        sharedPreferences
                .edit()
                .putBoolean("aam_init", true)
                .putString("aam_init_build_number", Build.DISPLAY)
                .apply();
    }

    /**
     * Arguments three to five are passed positionally as install, enable and active.
     * updateAppEnableState fills them with its enable flag, its active flag, and 1 or 0 for
     * whether setApplicationEnabledSetting succeeded; the not-installed paths pass type 0 and all
     * zeros.
     */
    private void reportUpdateResult(String appName, int type, int install, int enable, int active,
                                    String errorMessage) {
        AthenaDelegator.getInstance(context).trackAamExecute(BuildInfo.VersionTags.versionPrefix,
                appName, type, install, enable, active, errorMessage);
    }

    /**
     * When both a country rule and a language rule exist, each flag is 1 only if both rules say 1;
     * otherwise the single rule present decides. Example: enableCy 1 with enableLng 0 gives enable
     * 0, so the app is disabled. Only enable changes the package state; active is only reported.
     */
    private void updateAppEnableState(String applicationName, AamData.PackageCyData packageCyData,
                                      AamData.PackageLngData packageLngData) {
        if (!PackageUtils.isPackageInstalled(applicationName, context.getApplicationContext())) {
            Log.d(TAG, "the app is not found: " + applicationName);
            reportUpdateResult(applicationName, 0, 0, 0, 0, "app not exit");
            return;
        }
        int enable = 0;
        int active = 0;
        if ((packageCyData != null) && (packageLngData != null)) {
            enable = (packageCyData.enableCy == 1) && (packageLngData.enableLng == 1) ? 1 : 0;
            active = (packageCyData.activeCy == 1) && (packageLngData.activeLng == 1) ? 1 : 0;
        } else if (packageCyData != null) {
            enable = (packageCyData.enableCy == 1) ? 1 : 0;
            active = (packageCyData.activeCy == 1) ? 1 : 0;
        } else if (packageLngData != null) {
            enable = (packageLngData.enableLng == 1) ? 1 : 0;
            active = (packageLngData.activeLng == 1) ? 1 : 0;
        } else {
            // With no rule in either dimension, the app is left untouched and nothing is reported.
            Log.d(TAG, "data is null, return!");
            return;
        }
        // The current setting is compared first, so an unchanged state neither calls
        // PackageManager nor sends a report. Enabling uses DEFAULT rather than ENABLED, which
        // returns the app to its manifest-declared state.
        int oldState = context.getPackageManager().getApplicationEnabledSetting(applicationName);
        int newState = (enable == 1) ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Log.d(TAG, "updateAppEnableState oldState: " + oldState + ", newState: " + newState);
        if (oldState != newState) {
            try {
                // Flags 0 means DONT_KILL_APP is not set, so the package's processes may be
                // stopped on the change. Any failure, such as a SecurityException, is reported
                // with its message instead of being thrown.
                context.getPackageManager().setApplicationEnabledSetting
                        (applicationName, newState, 0);
                reportUpdateResult(applicationName, 1, enable, active, 1, "");
                Log.d(TAG, "updateAppEnableState success packageName: " + applicationName);
            } catch (Exception e) {
                reportUpdateResult(applicationName, 1, enable, active, 0, e.getMessage());
            }
        }
    }

    /**
     * Picks the country entry equal to persist.sys.oobe_country and the language entry equal to
     * DeviceInfo.getLocale, falling back to each list's "default" entry, then hands both to
     * updateAppEnableState. Entries with a null key are ignored, and if a key appears twice, the
     * later entry wins.
     */
    private void updateConfigState(AamData.PackageData packageData) {
        if ((packageData == null) || (TextUtils.isEmpty(packageData.packageName))) {
            Log.d(TAG, "updateConfigState, packageData is empty, return");
            return;
        }
        if (!PackageUtils.isPackageInstalled(packageData.packageName, context.getApplicationContext())) {
            Log.d(TAG, "updateConfigState, the app is not found: " + packageData.packageName);
            reportUpdateResult(packageData.packageName, 0, 0, 0, 0, "app not exit");
            return;
        }
        // An empty country or language skips the package without a report; initAamDefaultData
        // checks the same condition to decide whether init is done.
        String country = DeviceInfo.getSystemProperty("persist.sys.oobe_country");
        String language = DeviceInfo.getLocale(context);
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(language)) {
            Log.d(TAG, "updateConfigState data is empty return, country: " + country
                    + ", language: " + language);
            return;
        }

        AamData.PackageCyData packageCyDataCountry = null;
        AamData.PackageCyData packageCyDataDefault = null;
        AamData.PackageLngData packageLngDataLanguage = null;
        AamData.PackageLngData packageLngDataDefault = null;
        // configData and both of its lists must be non-null, or the exception reaches the caller's
        // catch. Example: countries [default, AB] on a device whose country is AB take install,
        // enable and active from the AB entry.
        for (AamData.CountryData countryData : packageData.configData.countryData) {
            if ((countryData.country != null) && (countryData.country.equals(country))) {
                packageCyDataCountry = new AamData.PackageCyData();
                packageCyDataCountry.packageName = packageData.packageName;
                packageCyDataCountry.installCy = countryData.install;
                packageCyDataCountry.enableCy = countryData.enable;
                packageCyDataCountry.activeCy = countryData.active;
            } else if ((countryData.country != null) && (countryData.country.equals("default"))) {
                packageCyDataDefault = new AamData.PackageCyData();
                packageCyDataDefault.packageName = packageData.packageName;
                packageCyDataDefault.installCy = countryData.install;
                packageCyDataDefault.enableCy = countryData.enable;
                packageCyDataDefault.activeCy = countryData.active;
            }
        }

        for (AamData.LanguageData langData : packageData.configData.langData) {
            if ((langData.lang != null) && (langData.lang.equals(language))) {
                packageLngDataLanguage = new AamData.PackageLngData();
                packageLngDataLanguage.packageName = packageData.packageName;
                packageLngDataLanguage.installLng = langData.install;
                packageLngDataLanguage.enableLng = langData.enable;
                packageLngDataLanguage.activeLng = langData.active;
            } else if ((langData.lang != null) && (langData.lang.equals("default"))) {
                packageLngDataDefault = new AamData.PackageLngData();
                packageLngDataDefault.packageName = packageData.packageName;
                packageLngDataDefault.installLng = langData.install;
                packageLngDataDefault.enableLng = langData.enable;
                packageLngDataDefault.activeLng = langData.active;
            }
        }

        // The fallback is applied only after both loops, so an exact match beats a "default" entry
        // wherever each sits in the list.
        if (packageCyDataCountry == null) {
            packageCyDataCountry = packageCyDataDefault;
        }
        if (packageLngDataLanguage == null) {
            packageLngDataLanguage = packageLngDataDefault;
        }

        updateAppEnableState(packageData.packageName, packageCyDataCountry,
                packageLngDataLanguage);
    }

    /**
     * Splits this package's entries into inserts and updates by whether AamDbHelper already
     * returns that key for the package. Example: stored countries [default] and incoming [default,
     * AB] give one update (default) and one insert (AB). Keys stored earlier but absent from the
     * new data keep their old rows, since nothing here deletes.
     */
    private void syncPackageLists(AamData.PackageData packageData) {
        List<String> cyPackageLists = AamDbHelper.getInstance(context).getCountryData(packageData.packageName);
        List<String> lngPackageLists = AamDbHelper.getInstance(context).getLanguageData(packageData.packageName);
        List<AamData.CountryData> insertCy = new ArrayList<>();
        List<AamData.CountryData> updateCy = new ArrayList<>();
        List<AamData.LanguageData> insertLng = new ArrayList<>();
        List<AamData.LanguageData> updateLng = new ArrayList<>();
        for (AamData.CountryData countryData : packageData.configData.countryData) {
            if (!cyPackageLists.contains(countryData.country)) {
                insertCy.add(countryData);
            } else {
                updateCy.add(countryData);
            }
        }
        for (AamData.LanguageData languageData : packageData.configData.langData) {
            if (!lngPackageLists.contains(languageData.lang)) {
                insertLng.add(languageData);
            } else {
                updateLng.add(languageData);
            }
        }
        // Both load paths call this before updateConfigState, so AamReceiver's later lookups read
        // the rules that were just applied.
        AamDbHelper.getInstance(context).insertCountryData(packageData.packageName, insertCy);
        AamDbHelper.getInstance(context).updateCountryData(packageData.packageName, updateCy);
        AamDbHelper.getInstance(context).insertLanguageData(packageData.packageName, insertLng);
        AamDbHelper.getInstance(context).updateLanguageData(packageData.packageName, updateLng);
    }

    @Override
    public void attachContext(Context context) {
        IntentFilter packageAddFilter = new IntentFilter();
        packageAddFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageAddFilter.addDataScheme("package");
        IntentFilter localeChangeFilter = new IntentFilter();
        localeChangeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        AamReceiver aamReceiver = new AamReceiver();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(aamReceiver,
                packageAddFilter);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(aamReceiver,
                localeChangeFilter);
    }

    /**
     * Both branches run their database and PackageManager work on BackgroundExecutor and return
     * early when country or language is empty.
     */
    private class AamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_LOCALE_CHANGED:
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String country = DeviceInfo.getSystemProperty("persist.sys.oobe_country");
                            String language = DeviceInfo.getLocale(AamManager.this.context);
                            if (TextUtils.isEmpty(country) || TextUtils.isEmpty(language)) {
                                Log.d(TAG, "ACTION_LOCALE_CHANGED data is empty return, country: "
                                        + country + ", language: " + language);
                                return;
                            }

                            // Starts from the rows AamDbHelper returns for the new language. Each
                            // row is paired with the package's row for the current country, or
                            // with its "default" country row.
                            List<AamData.PackageLngData> packageLngDataList = AamDbHelper.getInstance(AamManager.this.context)
                                    .getAllDataByLanguage(language);
                            for (AamData.PackageLngData packageLngData : packageLngDataList) {
                                AamData.PackageCyData packageCyData = AamDbHelper.getInstance(AamManager.this.context)
                                        .getAppDataByCountry(packageLngData.packageName, country);
                                if (packageCyData == null) {
                                    packageCyData = AamDbHelper.getInstance(AamManager.this.context)
                                            .getAppDataByCountry(packageLngData.packageName, "default");
                                }

                                updateAppEnableState(packageLngData.packageName, packageCyData, packageLngData);
                            }
                        }
                    });
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String country = DeviceInfo.getSystemProperty("persist.sys.oobe_country");
                            String language = DeviceInfo.getLocale(AamManager.this.context);
                            if (TextUtils.isEmpty(country) || TextUtils.isEmpty(language)) {
                                Log.d(TAG, "ACTION_PACKAGE_ADDED data is empty return, country: "
                                        + country + ", language: " + language);
                                return;
                            }

                            // The intent is captured from onReceive and read on the executor
                            // thread. Its scheme-specific part is the bare package name. The
                            // lookup then uses the same exact-or-"default" fallback as
                            // updateConfigState, reading stored rows instead of JSON.
                            String packageName = intent.getData().getSchemeSpecificPart();
                            AamData.PackageLngData packageLngDataDefault = AamDbHelper.getInstance(AamManager.this.context)
                                    .getAppDataByLanguage(packageName, "default");
                            AamData.PackageCyData packageCyDataDefault = AamDbHelper.getInstance(AamManager.this.context)
                                    .getAppDataByCountry(packageName, "default");
                            AamData.PackageLngData packageLngDataLanguage = AamDbHelper.getInstance(AamManager.this.context)
                                    .getAppDataByLanguage(packageName, language);
                            AamData.PackageCyData packageCyDataCountry = AamDbHelper.getInstance(AamManager.this.context)
                                    .getAppDataByCountry(packageName, country);

                            if (packageCyDataCountry == null) {
                                packageCyDataCountry = packageCyDataDefault;
                            }

                            if (packageLngDataLanguage == null) {
                                packageLngDataLanguage = packageLngDataDefault;
                            }

                            updateAppEnableState(packageName, packageCyDataCountry, packageLngDataLanguage);
                        }
                    });

                    break;
                default:
                    break;
            }
        }
    }
}
