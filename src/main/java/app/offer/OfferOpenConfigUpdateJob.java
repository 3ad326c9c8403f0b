/*
 * Periodically posts a JSON description of the device to the offer config endpoint: a hashed
 * device id, SIM country, MCC, language, versions and the ids of the cached offer apps. It then
 * merges the server's reply into a cached offer list. doJob hands requestOfferConfig to the
 * BackgroundExecutor; postRequest builds the body with buildRequestJson and enqueues it with
 * OkHttp, and the response callback reports non-empty changes and calls saveOfferConfig. Requests
 * and scheduling both read the "com.obdaza.offer.open" ConfigCenter namespace: data_list feeds
 * lastTimeAppIdList, and data supplies the interval that isReady compares against the time stored
 * under timeKey3.
 */
package app.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.track.offer.AppModel;
import com.transsion.track.offer.OfferConfigData;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import jobs.Obdaza;
import jobs.PeriodicSubJob;
import jobs.SubJobListener;

import config.ConfigCenter;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;

import identity.AidProvider;

import app.athena.AthenaDelegator;

public class OfferOpenConfigUpdateJob extends PeriodicSubJob {
    /**
     * Set once in the constructor from the cached configuration's hours; a later saveOfferConfig
     * does not change it for this instance.
     */
    private long checkIntervalMillis;
    private Context context3;

    /**
     * Static, so each constructor call resets it for every instance according to Obdaza.testApi.
     */
    private static String baseUrl = "https://device-api.example";
    private String timeKey3;

    public OfferOpenConfigUpdateJob(SubJobListener delegator, Context context) {
        // The period passed up is 12 * 60 * 60 * 1000 = 43,200,000 ms, twelve hours, fixed and
        // separate from checkIntervalMillis.
        super(delegator, context, 12 * 60 * 60 * 1000, "offer_open_config_update");
        if ("test".equals(Obdaza.testApi)){
            baseUrl = "https://test-device-api.example";
        }else {
            baseUrl = "https://device-api.example";
        }
        context3 = context;
        // Resolves to "time_key_of_offer_open_config_update", the preference key that isReady
        // reads.
        timeKey3 = "time_key_of_" + "offer_open_config_update";
        // With no cached data the hours are 12, giving 12 * 3,600,000 = 43,200,000 ms. A cached
        // configUpdateIntell of 0 gives 0, and isReady then returns true on every check.
        checkIntervalMillis = getConfigUpdateHours() * 3600000L;
    }

    /**
     * Built at request time, so each field reflects the cache and settings at that moment. The
     * local named clientVersion holds the cached OS version and goes under osVersion, while the
     * clientVersion key gets this app's versionName.
     */
    private String buildRequestJson() {
        String language = null;
        if (context3 != null) {
            // Lowercased language of the context's current configuration; it stays null without a
            // context.
            language = context3.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        }
        String mcc = getMcc();
        String mobileDeviceVersion = String.valueOf(Build.VERSION.SDK_INT);
        String clientVersion = DeviceInfo.getOsVersionCached();
        String countryCode = getSimCountry(context3);

        HashMap bodyMap = new HashMap();
        bodyMap.put("deviceNo", getDeviceNo());
        bodyMap.put("pSwitch", getUserExperience(context3));
        bodyMap.put("countryCode", countryCode);
        bodyMap.put("language", language);
        bodyMap.put("clientVersion", getClientVersion(context3));
        bodyMap.put("osVersion", clientVersion);
        bodyMap.put("androidVersion", mobileDeviceVersion);
        bodyMap.put("mcc", mcc);
        // Ids of the apps cached under data_list, in cache order, so the server sees the result of
        // the last merge.
        bodyMap.put("lastTimeAppIdList", getLastAppIds());

        Gson gson = new Gson();
        String json = gson.toJson(bodyMap);
        return json;
    }

    /**
     * Prefers the SIM's ISO country in upper case, and an empty value falls back to the default
     * locale's country. Any exception is swallowed and leaves the value assigned so far, which is
     * null if the SIM lookup itself throws.
     */
    public static String getSimCountry(Context ctx) {
        String countryCode = null;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            countryCode = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry().toUpperCase();
            } else {
                countryCode = countryCode.toUpperCase();
            }
        } catch (Exception e) {
        }
        return countryCode;
    }

    /**
     * The device id is passed through md5, so an empty id, or the text "[]", is sent as an empty
     * string.
     */
    private static String getDeviceNo() {
        String profile = AidProvider.getDeviceId();
        return md5(profile);
    }

    /**
     * Returns the list held in the cached OfferCache, or a new empty list when data_list is
     * absent.
     */
    private List<AppModel> getCachedAppList() {
        ConfigCenter configCenter = ConfigCenter.getInstance("com.obdaza.offer.open");
        List<AppModel> appModels = new ArrayList<>();
        if (configCenter.contains("data_list")) {
            OfferCache offerCache = (OfferCache) ConfigCenter.getInstance("com.obdaza.offer.open").get("data_list");
            appModels = offerCache.appModels;
        }
        return appModels;
    }

    /**
     * Empty when data_list is absent or holds no models.
     */
    private List<Integer> getLastAppIds() {
        ConfigCenter configCenter = ConfigCenter.getInstance("com.obdaza.offer.open");
        List<Integer> appIds = new ArrayList<>();
        if (configCenter.contains("data_list")) {
            OfferCache offerCache = (OfferCache) ConfigCenter.getInstance("com.obdaza.offer.open").get("data_list");
            List<AppModel> appModels = offerCache.appModels;
            if (appModels != null && appModels.size() > 0) {
                for (AppModel tempAppModel : appModels) {
                    appIds.add(tempAppModel.id);
                }
            }
        }
        return appIds;
    }

    /**
     * Returns the 16-byte digest as 32 lowercase hex characters, hashing the string's bytes in the
     * platform default charset. Returns "" for empty input, for the literal "[]" or when the
     * algorithm is unavailable.
     */
    private static String md5(String string) {
        if ("[]".equals(string)) {
            return "";
        }
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        byte[] hash;
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.update(string.getBytes());
            hash = alg.digest();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        StringBuffer hex = new StringBuffer("");
        int i;
        for (int offset = 0; offset < hash.length; offset++) {
            // Bytes are signed, so a negative value is shifted into 0..255, and a value below 16
            // gets a leading zero to keep two digits. For example, byte -1 becomes 255 and "ff",
            // and byte 10 becomes "0a".
            i = hash[offset];
            if (i < 0)
                i += 256;
            if (i < 16)
                hex.append("0");
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    /**
     * The call is asynchronous: this method returns right after enqueueing, and the callback runs
     * later on an OkHttp dispatcher thread.
     */
    private void requestOfferConfig() {
        postRequest(baseUrl + "/device/offer/config", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call is only logged, and only when Obdaza.debug is set; nothing is
                // reported or cached.
                if (Obdaza.debug) {
                    Log.d("OfferOpenConfigUpdateSubJob", "exception: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the string is kept for both logging and
                // parsing.
                String responseString = response.body().string();
                if(TextUtils.isEmpty(responseString)){
                    return;
                }
                if (Obdaza.debug) {
                    Log.d("OfferOpenConfigUpdateSubJob", "response: " + responseString);
                }
                try {
                    JSONObject dataJSONObject = new JSONObject(responseString);
                    // optString gives "" when "data" is absent. Gson turns "" into null, and
                    // then nothing is saved.
                    String data = dataJSONObject.optString("data");
                    Gson gson = new Gson();
                    OfferConfigData offerConfigData = gson.fromJson(data, OfferConfigData.class);

                    // These defaults are what gets reported or left in place when the parsed data
                    // lacks a field.
                    int appListSize = 0;
                    int addAppListSize = 0;
                    int deleteAppListSize = 0;
                    String addAppListMd5 = "";
                    int reportIntell = 0;
                    int configUpdateIntell = 0;

                    if (offerConfigData != null) {
                        if (offerConfigData.appList != null) {
                            appListSize = offerConfigData.appList.size();
                            if (Obdaza.debug) {
                                Log.d("OfferOpenConfigUpdateSubJob", offerConfigData.appList.toString());
                            }
                        }
                        reportIntell = offerConfigData.reportIntell;
                        configUpdateIntell = offerConfigData.configUpdateIntell;

                        // Despite its name, this list holds package names; they are sorted, and
                        // the list's text is lowercased and hashed. Packages "b.app" and "A.app"
                        // sort to [A.app, b.app], because uppercase sorts first, and become
                        // "[a.app, b.app]" before hashing. An empty addAppList gives "[]", which
                        // md5 turns into "".
                        List<String> addAppListMd5List = new ArrayList<>();
                        if (offerConfigData.addAppList != null) {
                            addAppListSize = offerConfigData.addAppList.size();
                            for (AppModel addAppModel : offerConfigData.addAppList) {
                                addAppListMd5List.add(addAppModel.packageName);
                            }
                            Collections.sort(addAppListMd5List);
                            addAppListMd5 = md5(addAppListMd5List.toString().toLowerCase());
                        }
                        if (offerConfigData.deleteAppList != null) {
                            deleteAppListSize = offerConfigData.deleteAppList.size();
                        }
                    }

                    // A reply whose data is missing or empty reaches here with all three sizes at
                    // 0, so nothing is reported.
                    if (appListSize > 0 || addAppListSize > 0 || deleteAppListSize > 0) {
                        reportConfigChange(context3, addAppListSize, addAppListMd5, deleteAppListSize, reportIntell, configUpdateIntell, "1.2.0");
                    }

                    // Runs even when nothing changed, but not when the data is null.
                    if (offerConfigData != null) {
                        saveOfferConfig(offerConfigData);
                    }
                } catch (Exception e) {
                    // A JSON or Gson parse error ends handling before any report or save.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Falls back to 12 hours when no data entry exists or it is null; a cached value is used as
     * is, including 0.
     */
    private int getConfigUpdateHours() {
        ConfigCenter configCenter = ConfigCenter.getInstance("com.obdaza.offer.open");
        if (configCenter.contains("data")) {
            OfferConfigData offerConfigData = (OfferConfigData) ConfigCenter.getInstance("com.obdaza.offer.open").get("data");
            if (offerConfigData != null) {
                return offerConfigData.configUpdateIntell;
            }
        }
        return 12;
    }

    private static int getUserExperience(Context context) {
        // Reads the system setting user_experience, 0 when it is unset; the value is sent as
        // pSwitch.
        return Settings.System.getInt(context.getContentResolver(), "user_experience", 0);

    }

    /**
     * Returns this app's versionName, or "" when there is no context or the package lookup fails.
     */
    private String getClientVersion(Context context) {
        if (context != null) {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return "";
    }

    private void postRequest(String url, Callback callback) {
        // A new client is built for every request.
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(mediaType, buildRequestJson()))
                .build();

        if (Obdaza.debug) {
            // The logged body comes from a second buildRequestJson call, not from the one that is
            // sent.
            Log.d("OfferOpenConfigUpdateSubJob", "requestBody:" + buildRequestJson());
        }
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Merges the reply into the cached list in three steps. First it drops cached entries whose id
     * is in deleteAppList. Then it appends addAppList without checking for ids already present.
     * Finally it replaces data.appList with the merged package names. For example, cached ids [1,
     * 2, 3] with delete [2] and add [4] give [1, 3, 4].
     */
    private void saveOfferConfig(OfferConfigData data) {
        List<AppModel> cachedAppList = getCachedAppList();
        try {
            if (data != null && data.deleteAppList != null && data.deleteAppList.size() > 0) {
                // Removal goes through the iterator so the list can shrink while it is walked. If
                // the list rejects removal, the exception is printed and entries already removed
                // stay removed.
                for (Iterator<AppModel> iterator = cachedAppList.iterator(); iterator.hasNext(); ) {
                    AppModel appItem = iterator.next();
                    for (int deletedId : data.deleteAppList) {
                        if (appItem.id == deletedId) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (data != null && data.addAppList != null && data.addAppList.size() > 0) {
            cachedAppList.addAll(data.addAppList);
        }
        List<String> appList = new ArrayList<>();
        for (AppModel tempAppModel : cachedAppList) {
            appList.add(tempAppModel.packageName);
        }
        if (data != null) {
            // The stored data therefore carries the merged package names, not the appList the
            // server sent.
            data.appList = appList;
        }

        OfferCache offerCache = new OfferCache();
        offerCache.appModels = cachedAppList;
        // Both entries share the "com.obdaza.offer.open" namespace; data_list is written first.
        ConfigCenter.getInstance("com.obdaza.offer.open").put("data_list", offerCache);
        ConfigCenter.getInstance("com.obdaza.offer.open").put("data", data);

    }

    private void reportConfigChange(Context context3, int addAppListSize, String addAppListMd5, int deleteAppListSize, int reportIntell, int configUpdateIntell, String sdk_version) {
        // Passes the counts, the package-name hash and the version string to AthenaDelegator
        // unchanged.
        AthenaDelegator.getInstance(context3).trackPsOfferRequest(addAppListSize, addAppListMd5, deleteAppListSize, reportIntell, configUpdateIntell, sdk_version);
    }

    @Override
    public void doJob() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestOfferConfig();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs as soon as the request is enqueued or has thrown, before any response
                // arrives, so the job counts as successful whatever the network outcome.
                finish(true);
            }
        });
    }

    @Override
    public boolean isReady() {
        // A missing stored time reads as 0, so the delta is the whole current time and the job is
        // ready on its first check.
        SharedPreferences preferences = context3.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        long timeDelta = System.currentTimeMillis() - preferences.getLong(timeKey3, 0);
        // A negative delta means the stored time lies ahead of the clock; the job then runs
        // instead of waiting.
        if (timeDelta < 0) {
            return true;
        }
        // Allows five minutes of slack. With a 43,200,000 ms interval, an elapsed 42,960,000 ms
        // plus 300,000 gives 43,260,000, so the job is ready four minutes early.
        if (timeDelta + 5 * 60 * 1000L > checkIntervalMillis) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first three characters of the SIM operator: "310260" gives "310". A value that is
     * empty or shorter than three characters gives "".
     */
    public String getMcc() {
        String operator = AidProvider.getSimOperator();
        if (!TextUtils.isEmpty(operator)) {
            if (operator.length() >= 3) {
                operator = operator.substring(0, 3);
            } else {
                operator = "";
            }
        } else {
            operator = "";
        }
        return operator;
    }
}
