/*
 * Static helpers that gather facts about an Android device and its surroundings: system properties
 * read by reflection, telephony operator and cell data, battery and memory levels, network type
 * and validation, locale and advertising ID. They also read and write text files, format times,
 * shorten stack traces and mask values that look like emails or long numbers. No instance state
 * exists; the shared state is the cachedOsVersion field and a private SharedPreferences file that
 * remembers the last advertising ID and last MCC between calls. Most property lookups go through
 * getSystemProperty, getNetworkType hands its label to mapNetworkTypeCode, and both file readers
 * check fileExists first. Most failures are logged and turned into null, an empty string or a
 * default rather than thrown.
 */
package app.device.info;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so callers never construct this class; the only state is cachedOsVersion
 * plus the two public pattern fields.
 */
public class DeviceInfo {

    /**
     * Filled lazily by getOsVersionCached; stays null until a read returns a non-null value, and
     * being public it can be set or cleared from outside.
     */
    public static String cachedOsVersion;

    /**
     * Joins every non-blank line with no separator, because readLine strips line endings and
     * nothing is added back; a file with lines "a", "", "b" gives "ab". A file holding only blank
     * lines gives "", while a missing file or an IOException gives null.
     */
    public static String readFileToString(File file) {
        if (!fileExists(file)) {
            return null;
        }

        BufferedReader bufferedReader = null;
        try {
            String ret = "";
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }
                ret += line;
            }
            return ret;
        } catch (IOException e) {
            Log.e("TPMS", "readFile2String e = " + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.e("TPMS", "readFile2String e = " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Uses local date-times with no zone, so the result is wall-clock time to the next 00:00; at
     * 23:59:30 it returns 30000.
     */
    public static long millisUntilNextMidnight() {
        LocalDateTime nextDayStart = LocalDateTime.of(
                LocalDate.now(), LocalTime.MIDNIGHT).plusDays(1);

        Duration duration = Duration.between(LocalDateTime.now(), nextDayStart);

        // Converting through nanoseconds truncates toward zero, so any leftover sub-millisecond
        // part is dropped.
        return TimeUnit.NANOSECONDS.toMillis(duration.toNanos());
    }

    public static String formatDateTime(long time) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        return formatTimestamp(pattern, time);
    }

    /**
     * A new SimpleDateFormat is built per call, so no formatter is shared between threads. The
     * timestamp is epoch milliseconds rendered in the default time zone, and Locale.ENGLISH fixes
     * digits and month names whatever the device language.
     */
    public static String formatTimestamp(String pattern, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(new Date(timestamp));
    }

    /**
     * FileOutputStream opens without append, so any existing content is replaced. Flushing after
     * every line means lines written before an IOException are already on disk when the error is
     * logged.
     */
    public static void writeListToFile(File file, List<String> lines) {
        if (file == null) {
            return;
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for (String line : lines) {
                bufferedWriter.write(line);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
        } catch (IOException e) {
            Log.e("TPMS", "writeList2File e = " + e.getMessage());
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {
                    Log.e("TPMS", "writeList2File e = " + e.getMessage());
                }
            }
        }
    }
    

    public static String emailPattern = ".*@.*[.].*";
    // 输入的4位以上数字
    public static String numberPattern = ".*[0-9]{4,}.*";

    /**
     * android.os.SystemProperties is a hidden class, so it is reached by reflection; any failure
     * (class or method absent, invoke error) is logged and yields null.
     */
    public static String getSystemProperty(String key) {
        try {
            @SuppressLint("PrivateApi") Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            return (String) getMethod.invoke(null, key);
        } catch (Exception e) {
            Log.e("TPMS", "SystemPropertiesGet e = " + e.getMessage());
            return null;
        }
    }

    /**
     * Only a null result or an exception falls back to defaultValue; an empty string coming back
     * from the property lookup is returned unchanged.
     */
    public static String getSystemPropertyOrDefault(String key, String defaultValue) {
        try {
            @SuppressLint("PrivateApi") Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            String result = (String) getMethod.invoke(null, key);
            return result != null ? result : defaultValue;
        } catch (Exception e) {
            Log.e("TPMS", "SystemProperties e = " + e.getMessage());
            return defaultValue;
        }
    }

    public static int getBatteryLevel(Context context) {
        BatteryManager batteryService = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Queries BatteryManager integer property 4 and returns whatever int it reports, with no
        // range check or fallback.
        int percent = batteryService.getIntProperty(4);
        return percent;
    }

    /**
     * Builds a key from operator codes and the serving cell, returning null when coarse location
     * permission is missing, the operator is unknown, the cell cannot be read or it is neither
     * CDMA nor GSM.
     */
    public static String getCellLocationKey(Context context) {
        boolean hasLocationPermission = context.getPackageManager()
                .checkPermission("android.permission.ACCESS_COARSE_LOCATION",
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) {
            return null;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator)) {
            return null;
        }
        // The operator string is split as three MCC digits plus the rest as MNC; "46001" gives mcc
        // 460 and mnc 1, since parseInt drops the leading zero.
        int mcc = Integer.parseInt(networkOperator.substring(0, 3));
        int mnc = Integer.parseInt(networkOperator.substring(3));

        CellLocation cell;
        try {
            cell = tm.getCellLocation();
        } catch (SecurityException e) {
            return null;
        }
        if (cell == null) {
            return null;
        }
        if (cell instanceof CdmaCellLocation) {
            // BID > 4bit to NodeBId
            CdmaCellLocation cdmaCell = (CdmaCellLocation) cell;
            int sid = cdmaCell.getNetworkId();
            // Integer division by 16 drops the low four bits, so a base station ID of 4660 becomes
            // 291.
            int bid = cdmaCell.getBaseStationId() / 16;
            return mcc + "-" + mnc + "-" + sid + "-" + bid;
        } else if (cell instanceof GsmCellLocation) {
            // GSM = MCC-MNC-LAC-CID
            GsmCellLocation gsmCell = (GsmCellLocation) cell;
            int lac = gsmCell.getLac();
            int cid = gsmCell.getCid();
            return mcc + "-" + mnc + "-" + lac + "-" + cid;
        }
        return null;
    }
    /**
     * Divides used memory by total memory from ActivityManager and truncates; with 8 GB total and
     * 2 GB available the result is 75.
     */
    public static int getMemoryUsagePercent(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Both values are scaled the same way, so the ratio, and the percentage, stay unchanged by
        // this conversion.
        long totalMemory = memoryInfo.totalMem / 1024; // 转换为 KB
        long availMemory = memoryInfo.availMem / 1024; // 转换为 KB

        float memoryUsagePercent = (float) (totalMemory - availMemory) / totalMemory * 100;
        return (int) (memoryUsagePercent);
    }

    /**
     * Returns the raw operator code string (MCC followed by MNC) or null when the telephony
     * service reports none.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator)) {
            return null;
        }
        return String.valueOf(networkOperator);
    }

    /**
     * Falls back to the last non-empty ID stored in SharedPreferences when the lookup throws or
     * returns empty, and returns "" if none was ever stored. Each successful non-empty lookup
     * overwrites the stored value.
     */
    public static String getAdvertisingId(Context context) {
        String advertisingId = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        String last_not_null_gaid = sharedPreferences.getString("last_not_null_gaid", "");
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingId(context);
        } catch (Exception e) {
            Log.e("TPMS", "getParameter: get GAID filed");
        }
        if (!TextUtils.isEmpty(advertisingId)) {
            sharedPreferences.edit().putString("last_not_null_gaid", advertisingId).apply();
            last_not_null_gaid = advertisingId;
        }

        return last_not_null_gaid;
    }

    /**
     * Returns TelephonyManager.getDeviceId directly; no permission check is made here, and lint
     * warnings for that are suppressed.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId3(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Takes the first locale in the configuration's list; English in the US gives "en_US", and a
     * locale with no country gives just "en".
     */
    public static String getLocale(Context context) {
        Locale locale;
        locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? language : language + "_" + country;
    }

    /**
     * Returns null when context is null, nothing is connected or the transport is not Wi-Fi,
     * mobile or Bluetooth. Otherwise the label goes through mapNetworkTypeCode, so "WIFI" becomes
     * "01" but "5G", "BLUETOOTH" and raw subtype names pass through unchanged.
     */
    public static String getNetworkType(Context context) {
        String netType = null;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Seeded with the subtype name so the default branch can keep or inspect it
                    // when the subtype constant is not listed below.
                    netType = networkInfo.getSubtypeName();
                    switch (networkInfo.getSubtype()) {
                        // 2G
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = "2G";
                            break;

                        // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            netType = "3G";
                            break;

                        // 4G
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = "4G";
                            break;

                        // 5G
                        case TelephonyManager.NETWORK_TYPE_NR:
                            netType = "5G";
                            break;

                        // Unlisted subtypes keep their subtype name as the label unless it is one
                        // of these three names, which are folded into "3G".
                        default:
                            // 中国移动 联通 电信 三种3G制式
                            if (netType.equalsIgnoreCase("TD-SCDMA") ||
                                    netType.equalsIgnoreCase("WCDMA") ||
                                    netType.equalsIgnoreCase("CDMA2000")) {
                                netType = "3G";
                            }
                            break;
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    netType = "BLUETOOTH";
                }
            }
            return mapNetworkTypeCode(netType);
        }
        return null;
    }

    /**
     * Maps WIFI to "01", 4G to "02", 3G to "03" and 2G to "04"; the order of codes does not follow
     * generation order, and any other label is returned as given.
     */
    public static String mapNetworkTypeCode(String originLabel) {
        if (originLabel == null) {
            return null;
        }

        String cloudType2 = originLabel;
        if ("WIFI".equals(cloudType2)) {
            cloudType2 = "01";
        } else if ("2G".equals(cloudType2)) {
            cloudType2 = "04";
        } else if ("3G".equals(cloudType2)) {
            cloudType2 = "03";
        } else if ("4G".equals(cloudType2)) {
            cloudType2 = "02";
        }

        return cloudType2;
    }

    /**
     * With an operator present the MCC is parsed to int and back, so leading zeros are lost;
     * otherwise the country ISO from the network is handed to MccMapper.getMccForIso.
     */
    public static String getMccOrCountryCode(Context context) {
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(operator)) {
            return MccMapper.getMccForIso(telephonyManager.getNetworkCountryIso());
        }
        countryCode = String.valueOf(Integer.parseInt(operator.substring(0, 3)));
        return countryCode;
    }

    /**
     * Unlike getMccOrCountryCode, this keeps the first three characters as text and stores them as
     * last_mcc, so a later call with no operator returns that stored MCC before trying the country
     * ISO lookup.
     */
    public static String getMccWithCache(Context context) {
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(operator)) {
            String lastMcc = sharedPreferences.getString("last_mcc", "");
            if (!TextUtils.isEmpty(lastMcc)) {
                return lastMcc;
            }
            return MccMapper.getMccForIso(telephonyManager.getNetworkCountryIso());
        }
        countryCode = operator.substring(0, 3);
        sharedPreferences.edit().putString("last_mcc", countryCode).apply();
        return countryCode;
    }

    /**
     * Parses the major version from the text after "os" up to the first dot; for "abcos13.2" start
     * becomes 5, end is 7 and the result is 13. Missing, empty or unparseable input yields
     * Integer.MAX_VALUE, so an unknown version compares higher than any parsed one.
     */
    public static int getOsVersionMajor() {
        int osVersionMajor = Integer.MAX_VALUE;
        final String osVersionFull = readOsVersion();
        if (osVersionFull == null || TextUtils.isEmpty(osVersionFull)) {
            return osVersionMajor;
        }
        int start = osVersionFull.indexOf("os");
        // The dot is searched from the start of the whole string, not from after "os".
        int end = osVersionFull.indexOf(".");
        if (start < 0) {
            return osVersionMajor;
        }
        start += 2;
        String osVersionNum = null;
        if (end >= 0) {
            osVersionNum = osVersionFull.substring(start, end);
        } else {
            osVersionNum = osVersionFull.substring(start);
        }
        try {
            osVersionMajor = Integer.parseInt(osVersionNum);
        } catch (NumberFormatException ignore) {
            osVersionMajor = Integer.MAX_VALUE;
        }
        return osVersionMajor;
    }

    /**
     * Only a non-null read is cached, so a device with neither property set repeats the reflective
     * lookup on every call.
     */
    public static String getOsVersionCached() {
        if (cachedOsVersion == null) {
            cachedOsVersion = readOsVersion();
        }
        return cachedOsVersion;
    }

    /**
     * Tries the first property and consults the second only when the first is null or empty;
     * returns null if both lookups fail.
     */
    public static String readOsVersion() {
        String osVersion = getSystemProperty("ro.tranos.version");
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = getSystemProperty("ro.os_product.version");
        }
        return osVersion;
    }

    /**
     * Produces one line shaped like "java.lang.X: msg#pkg.Cls.method[42]#..." with at most limit
     * frames; with limit 2 only the top two frames appear. The check follows the append, so a
     * limit of 0 or less still includes one frame when the trace has any.
     */
    public static String getStackTraceString(Throwable e, int limit) {
        try {
            StackTraceElement[] stackTrace = e.getStackTrace();
            StringBuilder stringBuilder = new StringBuilder(e.toString());
            int count = 0;
            for (StackTraceElement element : stackTrace) {
                stringBuilder.append("#" + element.getClassName());
                stringBuilder.append(".");
                stringBuilder.append(element.getMethodName());
                stringBuilder.append("[" + element.getLineNumber() + "]");
                if (++count >= limit) {
                    break;
                }
            }
            return stringBuilder.toString();
        } catch (Exception ex) {
            Log.w("Obdaza", "getStackTrace Exception" + ex);
            // Any failure while building, including a null throwable, yields an empty string
            // instead of propagating.
            return "";
        }
    }

    /**
     * 获取今天开始时间 减去一
     */
    public static long getStartOfTodayMinusOneMs() {
        LocalTime midnight = LocalTime.MIDNIGHT;

        LocalDateTime todayMidnight = LocalDateTime.of(LocalDate.now(), midnight);

        long todayStartTimestamp = todayMidnight.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        return todayStartTimestamp - 1;
    }

    public static long getStartOfTodayMinusOneSecond() {
        LocalTime midnight = LocalTime.MIDNIGHT;

        LocalDateTime todayMidnight = LocalDateTime.of(LocalDate.now(), midnight);

        long todayStartTimestamp = todayMidnight.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        // Subtracting 1000 gives 23:59:59.000 of yesterday rather than the final millisecond.
        return todayStartTimestamp - 1000;
    }

    /**
     * Null-safe existence check shared by both file readers, so they return null instead of
     * throwing for a null or absent file.
     */
    public static boolean fileExists(File checkedFile) {
        if (checkedFile != null && checkedFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the older NetworkInfo API and requires the active network to be both connected and
     * available; a null context gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        //从连接类中获得NetworkInfo
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager manager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network  = manager.getActiveNetworkInfo();
            isConnected = network != null && network.isConnected() && network.isAvailable();
        }
        return isConnected;
    }

    /**
     * True only when the active network has the VALIDATED capability and uses Wi-Fi, cellular,
     * VPN, Ethernet or Bluetooth transport; every other case, including exceptions from the
     * manager, leaves the result false.
     */
    public static boolean isNetworkValidated(Context context) {
        boolean isNetConnected = false;

        if (context != null) {
            // The application context is used for the service lookup.
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            try {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                    if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            isNetConnected = true;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            isNetConnected = true;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            isNetConnected = true;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            isNetConnected = true;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                            isNetConnected = true;
                        } else {
                            isNetConnected = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("TPMS", "isNetworkValidated e = " + e.getMessage());
            }
        }

        return isNetConnected;
    }

    /**
     * True if either DeviceFeatures flag is set or the global setting "demo_phone_status" equals
     * "1"; a missing setting is null and counts as false.
     */
    public static boolean isDemoMode(Context context) {
        boolean demoMode = "1".equals(Settings.Global.getString(context.getContentResolver(), "demo_phone_status"));
        return DeviceFeatures.komTelephonySupport || DeviceFeatures.komTelephonyEnabled || demoMode;
    }

    /**
     * Only the exact value "1" enables it; null, empty or any other value gives false.
     */
    public static boolean isDemoAppHideEnabled() {
        return "1".equals(getSystemProperty("ro.os_demo_app_hide_support"));
    }
    /**
     * Matches when the upper-cased brand contains the first literal or equals the second ignoring
     * case; a null brand (lookup failure) gives false.
     */
    public static boolean isTecnoDevice() {
        String brand = getSystemProperty("ro.product.brand");
        return brand != null && (brand.toUpperCase().contains("TECNO") || "INFINIX".equalsIgnoreCase(brand));
    }
    public static String maskSensitiveValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        // Patterns are compiled from the public fields on every call, so edits to those fields
        // take effect immediately.
        Pattern emailPattern = Pattern.compile(DeviceInfo.emailPattern);
        Matcher emailMatcher = emailPattern.matcher(value);
        if (emailMatcher.matches()) {
            Log.i("Obdaza", "Mask email value");
            return "CH_AT";
        }
        Pattern numberPattern = Pattern.compile(DeviceInfo.numberPattern);
        Matcher numberMatcher = numberPattern.matcher(value);
        if (numberMatcher.matches()) {
            Log.i("Obdaza", "Mask number value");
            return "CH_NUM";
        }
        return value;
    }

    /**
     * 读取文件之间内容到List<String>
     */
    public static List<String> readFileLines(File checkFile, int readFrom, int readTo) {
        if (!fileExists(checkFile)) {
            return null;
        }
        if (readFrom > readTo) {
            return null;
        }
        BufferedReader bufferedReader = null;
        try {
            List<String> returnRes = new ArrayList<>();
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(checkFile)));
            int currentLine = 1;
            String line = null;
            while (null != (line = bufferedReader.readLine())) {
                // Stops once past readTo so the rest of the file is never read.
                if (currentLine > readTo) {
                    break;
                }
                if (readFrom <= currentLine && currentLine <= readTo) {
                    returnRes.add(line);
                }
                currentLine++;
            }
            return returnRes;
        } catch (IOException e) {
            Log.e("TPMS", "readFile2List e = " + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.e("TPMS", "readFile2List e = " + e.getMessage());
                }
            }
        }
        // Reached only after an IOException; a missing file or an inverted range returns earlier,
        // and a range past the end of the file returns a short or empty list rather than null.
        return null;
    }

}
