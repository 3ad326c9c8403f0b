/*
 * Base for one remotely configured setting. The constructor reads configName's current value into
 * configValue, registers a change listener and calls load, all before any subclass constructor
 * body runs. Each later change replaces configValue and calls onValueUpdated.
 */
package com.obdaza.cloudControl;

import android.content.Context;

public abstract class AbstractConfig {
    protected Context context;
    protected String configName;
    protected String configValue;

    public AbstractConfig(Context context, String configName) {
        this.context = context;
        this.configName = configName;
        this.configValue = RemoteConfigGetter.getConfig(context, configName);
        RemoteConfigGetter.registerListener(this.configName, (key, value) -> onConfigChanged(key, value));
        load();
    }

    private void onConfigChanged(String key, String value) {
        configValue = value;
        onValueUpdated();
    }

    protected abstract void load();

    protected abstract void onValueUpdated();
}
