// Stand-in for the phone vendor's OS framework class com.transsion.content.pm.PackageManager.
// Hands component state changes to the platform PackageManager of the application.
package com.transsion.content.pm;

import android.app.ActivityThread;
import android.content.ComponentName;

public class PackageManager {
    private static final PackageManager INSTANCE = new PackageManager();

    public static PackageManager instance() {
        return INSTANCE;
    }

    public void setComponentEnabledSetting(ComponentName componentName, int newState) {
        ActivityThread.currentApplication().getPackageManager()
                .setComponentEnabledSetting(componentName, newState, android.content.pm.PackageManager.DONT_KILL_APP);
    }
}
