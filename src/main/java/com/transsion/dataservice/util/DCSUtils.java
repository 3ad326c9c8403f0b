package com.transsion.dataservice.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers of the DCS (device data service) module: its logger, network type, times and SIM ids. */
public class DCSUtils {
    public static final Logger logger = new Logger("DCS");

    /** The ordinal is what the events report, so the order stays fixed. */
    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_5G, NETWORK_MOBILE
    }

    public static class Logger {
        private final String tag;
        private volatile boolean debug;

        Logger(String tag) {
            this.tag = tag;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public void debug(String msg) {
            if (debug) Log.d(tag, msg);
        }

        public void log(String msg) {
            if (debug) Log.d(tag, msg);
        }

        public void info(String msg) {
            Log.i(tag, msg);
        }

        public void i(String msg) {
            Log.e(tag, msg);
        }

        public void error(String msg) {
            Log.e(tag, msg);
        }
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.NETWORK_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_5G;
            default:
                return NetworkType.NETWORK_MOBILE;
        }
    }

    public static String formatTime(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String formatTime(long time) {
        return formatTime("yyyy-MM-dd HH:mm:ss", time);
    }

    private static TelephonyManager telephony() {
        return ActivityThread.currentApplication().getSystemService(TelephonyManager.class);
    }

    public static String getSubscriberId(int subId) {
        try {
            return telephony().createForSubscriptionId(subId).getSubscriberId();
        } catch (Exception e) {
            logger.error("getSubscriberId " + e);
            return null;
        }
    }

    public static String getImei(int slot) {
        try {
            return telephony().getImei(slot);
        } catch (Exception e) {
            logger.error("getImei " + e);
            return null;
        }
    }
}
