/*
 * Stand-in for the vendor GSLB domain SDK (host resolution for the cloud hosts the code names).
 * The hosts it resolves come from the Java system property "gslb.hosts", a comma-separated list of
 * host=address[:port] entries, so that requests reach the stand-in servers on this machine; a host
 * without an entry stays as it is.
 */
package net.domain;

import android.content.Context;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DomainUtils {

    public interface DomainCallback {
        void onSuccess(Map<String, String> domains);

        void onFail();
    }

    private static Map<String, String> hosts() {
        Map<String, String> map = new HashMap<>();
        for (String entry : System.getProperty("gslb.hosts", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return map;
    }

    public static boolean isHostReady(String host) {
        return true;
    }

    public static void initDomains(Context context, String[] domains, DomainCallback callback) {
        Map<String, String> resolved = new HashMap<>();
        for (String domain : domains) {
            resolved.put(domain, resolve(domain, true));
        }
        callback.onSuccess(resolved);
    }

    /**
     * Resolves a URL (its host and port are replaced) or a bare host name (replaced by the mapped
     * address without its port).
     */
    public static String resolve(String urlOrHost, boolean useCache) {
        if (urlOrHost == null) {
            return null;
        }
        Map<String, String> map = hosts();
        if (!urlOrHost.contains("://")) {
            String target = map.get(urlOrHost);
            return target == null ? urlOrHost : target.replaceFirst(":\\d+$", "");
        }
        URI uri = URI.create(urlOrHost);
        String target = uri.getHost() == null ? null : map.get(uri.getHost());
        if (target == null) {
            return urlOrHost;
        }
        return uri.getScheme() + "://" + target + (uri.getRawPath() == null ? "" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
