package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory stores: the offer and CMS code keep their parsed configs here.
 */
public class ConfigCenter {
    private static final Map<String, ConfigCenter> stores = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ConfigCenter getInstance(String name) {
        return stores.computeIfAbsent(name, n -> new ConfigCenter());
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
