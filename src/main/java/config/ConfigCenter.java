package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.ContextHolder;

/**
 * Named stores: the offer and CMS code keep their parsed configs here, each store also in a file
 * of the app's files dir named after it, so they outlive a restart.
 */
public class ConfigCenter {
    private static final Map<String, ConfigCenter> stores = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final File file;

    private ConfigCenter(String name) {
        file = ContextHolder.get() == null ? null : new File(ContextHolder.get().getFilesDir(), name);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values.putAll((Map<String, Object>) in.readObject());
        } catch (Exception ignored) {
            // no file yet (or no context): the store starts empty
        }
    }

    public static ConfigCenter getInstance(String name) {
        return stores.computeIfAbsent(name, ConfigCenter::new);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new HashMap<>(values));
        } catch (Exception ignored) {
            // the value is still kept in memory
        }
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
