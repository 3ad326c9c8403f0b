/*
 * Identifies a configuration by region, carrier, version and build; level and enabled ride along
 * as data that does not affect identity.
 */
package app.tpms.model;

import android.text.TextUtils;

public class ConfigKey {
    public String region;
    public String carrier;
    public int build;
    public int version;
    public int level;
    public boolean enabled;

    /**
     * Version comes before build, for example "US-att-3-120" for version 3 and build 120; null
     * strings appear as "null".
     */
    public String toKey() {
        return region + "-" + carrier + "-" + version + "-" + build;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof ConfigKey) {
            ConfigKey key = (ConfigKey)o;
            // Keys with equal region, carrier, version and build are equal even when level or
            // enabled differ.
            return TextUtils.equals(this.toKey(), key.toKey());
        }

        return false;
    }

    // Must agree with equals, which only compares the key
    @Override
    public int hashCode() {
        return toKey().hashCode();
    }

    public ConfigKey(String region, String carrier, int build, int version, int level, boolean enabled) {
        this.region = region;
        this.carrier = carrier;
        this.build = build;
        this.version = version;
        this.level = level;
        this.enabled = enabled;
    }

    public ConfigKey() {
    }
}
