/*
 * Records each change of the default network into the "network_change_records" preferences, keyed
 * by the current time in milliseconds. onServiceCreate keeps the context and registers a
 * NetworkChangeCallback. On each available or lost event, that callback reads the active network's
 * capabilities and stores the label that getNetworkType computes. onServiceDestory unregisters the
 * callback through the ConnectivityManager it holds. The static getNetworkType can also be called
 * on its own with any context.
 */
package app.offer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import jobs.InitializableService;

public class NetworkChangeManager extends InitializableService {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static NetworkChangeManager instance;

    /**
     * Null until onServiceCreate runs; saveRecord writes nothing while it is null.
     */
    private Context context;

    /**
     * Non-null only between registration and onServiceDestory, which uses it to unregister and
     * then clears it.
     */
    private NetworkChangeCallback networkCallback;

    public static NetworkChangeManager getInstance() {
        if (instance == null) {
            instance = new NetworkChangeManager();
        }
        return instance;
    }

    /**
     * Returns "None" when there is no active, available network or any lookup throws. Otherwise
     * returns "WIFI" if Wi-Fi is connected, else a cellular bucket; unlisted subtypes fall to
     * "GNET".
     */
    public static String getNetworkType(Context context) {
        String netType = "None";
        NetworkInfo info = null;
        try {
            // The Wi-Fi and mobile entries are fetched alongside the active entry, and the label
            // below combines all three.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNet = null;
            NetworkInfo mobileNet = null;
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
                wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null) {
                    if (info.isAvailable()) {
                    }
                }
            }
            if (info != null && info.isAvailable()) {
                // Checked before cellular, so a connected Wi-Fi entry wins over any mobile subtype.
                if (wifiNet != null && wifiNet.isConnected()) {
                    netType = "WIFI";
                } else if (mobileNet != null && mobileNet.getState() != null) {
                    // The subtype is read from the active network info, not from mobileNet, which
                    // only has to exist with a non-null state. A subtype outside these lists, such
                    // as TelephonyManager.NETWORK_TYPE_NR, takes the default branch.
                    int subType = info.getSubtype();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            netType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPAP://0x0F
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            netType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN://0x12
                            netType = "4G";
                            break;
                        default:
                            netType = "GNET";
                            break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    /**
     * Needs context to be set first, so onServiceCreate assigns it before calling here. The
     * callback follows the system default network, so its events arrive as that network appears or
     * goes away.
     */
    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback(connectivityManager);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        // Must come before registerNetworkCallback, which reads context, and before any saveRecord
        // call, which writes nothing while it is null.
        this.context = context;
        registerNetworkCallback();
    }

    private void saveRecord(String type) {
        if (context != null) {
            // The millisecond timestamp is the preference key, so two records written in the same
            // millisecond share a key and the later one replaces the earlier. apply commits the
            // write asynchronously.
            Long time = System.currentTimeMillis();
            context.getSharedPreferences("network_change_records", Context.MODE_PRIVATE)
                    .edit().putString(time.toString(), type).apply();
        }
    }

    @Override
    public void onServiceDestory() {
        // Guards against a second call, or a call without onServiceCreate, because the field is
        // cleared after unregistering.
        if (networkCallback != null) {
            networkCallback.connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Keeps its own ConnectivityManager, so the capability lookup and the later unregister both
     * use the instance it was registered with.
     */
    class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        private ConnectivityManager connectivityManager;

        public NetworkChangeCallback(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        /**
         * Whichever branch runs, the stored label comes from getNetworkType. The capabilities only
         * decide which branch is taken, so every event writes one record.
         */
        private void checkNetworkState() {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = null;
            try {
                // A SecurityException is logged and leaves capabilities null, which sends control
                // to the first branch below.
                capabilities = connectivityManager.getNetworkCapabilities(network);
            } catch (SecurityException e) {
                Log.w(NetworkChangeManager.class.getSimpleName(), "checkNetworkCapabilities: e = " + e.getMessage());
            }
            if (capabilities == null) {
                saveRecord(getNetworkType(context));
            } else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    saveRecord(getNetworkType(context));
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    saveRecord(getNetworkType(context));
                } else {
                    saveRecord(getNetworkType(context));
                }
            } else {
                saveRecord(getNetworkType(context));
            }
        }

        /**
         * Called when the default network appears; it records the label of the network that is now
         * active.
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (connectivityManager != null) {
                checkNetworkState();
            }
        }

        @Override
        public void onLost(Network network) {
            // Uses the same check as onAvailable, so a loss records the label of whatever is
            // active afterwards, which can be "None".
            super.onLost(network);
            if (connectivityManager != null) {
                checkNetworkState();
            }
        }
    }
}
