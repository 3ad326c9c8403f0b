/*
 * Caches device identifiers by name in one process-wide map, looking up the two IMEI slots on
 * first request and taking other values through putId.
 */
package dcs.config;

import com.transsion.dataservice.util.DCSUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceIdCache {
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private static final DeviceIdCache instance = new DeviceIdCache();

    public static DeviceIdCache getInstance() {
        return instance;
    }

    public String getId(String name) {
        // A stored value, including one set through putId, is returned before any new lookup.
        if (cache.containsKey(name)) {
            return cache.get(name);
        }

        String value;
        switch (name) {
            case "iid":
                // "iid" reads slot 0 and "iid2" reads slot 1.
                value = DCSUtils.getImei(0);
                break;
            case "iid2":
                value = DCSUtils.getImei(1);
                break;
            case "oneid":
                value = cache.get(name);
                break;
            default:
                // Unknown names return "" and are not cached, so each call runs the switch again.
                value = "";
                break;
        }
        // only non-empty values are cached
        if (value != null && value.length() > 0) {
            cache.put(name, value);
        }
        return value;
    }

    private DeviceIdCache() {
    }

    public void putId(String name, String value) {
        // A null name or value is ignored; an existing entry is overwritten, including a cached
        // IMEI.
        if (name != null && value != null) {
            cache.put(name, value);
        }
    }
}
