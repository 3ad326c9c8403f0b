package app.network;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Last connected IP address of each download host, with the switches the download client reads.
 */
public class DnsCache {
    /**
     * Connect timeout in seconds for the download client; a negative value keeps the client's own.
     */
    public static int connectTimeout = -1;
    public static boolean reportConnEnabled = false;
    public static boolean reportIpEnabled = false;

    private static final DnsCache instance = new DnsCache();

    private final ConcurrentHashMap<String, String> ips = new ConcurrentHashMap<>();

    public static DnsCache getInstance() {
        return instance;
    }

    public String getIp(String host) {
        return host == null ? null : ips.get(host);
    }

    public void putIp(String host, String ip) {
        if (host != null && ip != null) {
            ips.put(host, ip);
        }
    }

    public void remove(String host) {
        if (host != null) {
            ips.remove(host);
        }
    }
}
