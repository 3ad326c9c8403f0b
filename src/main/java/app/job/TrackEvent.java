package app.job;

import android.os.Bundle;

/** The values of one pay-trigger status event (AthenaDelegator.trackPayTriggerStatus). */
public class TrackEvent {
    public String appId;
    public String appName;
    public String brand;
    public int count;
    public String country;
    public int density;
    public int height;
    public String iconUrl;
    public String installer;
    public boolean isCharging;
    public boolean isDebuggable;
    public boolean isDefault;
    public boolean isEnabled;
    public boolean isForeground;
    public boolean isLocked;
    public boolean isNotify;
    public boolean isPinned;
    public boolean isRead;
    public boolean isSeen;
    public boolean isSystem;
    public boolean isTop;
    public boolean isUpdated;
    public boolean isVisible;
    public boolean isWhitelisted;
    public String key;
    public String language;
    public int level;
    public int limit;
    public String model;
    public int priority;
    public int rank;
    public String region;
    public long timestamp;
    public int versionCode;
    public String versionName;
    public int width;
    public String category;
    public String corePkgStatus;
    public String extra;
    public String label;
    public String message;
    public String packageName;
    public Bundle params;
    public String source;
    public String title;
    public boolean blocked;
    public boolean enabledState;
    public boolean hidden;
    public boolean notified;
    public boolean opened;
    public boolean popup;
    public boolean silent;

    public String getCategory() {
        return category;
    }

    public String getCorePkgStatus() {
        return corePkgStatus;
    }

    public String getExtra() {
        return extra;
    }

    public String getLabel() {
        return label;
    }

    public String getMessage() {
        return message;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bundle getParams() {
        return params;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isEnabled() {
        return enabledState;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isPopup() {
        return popup;
    }

    public boolean isSilent() {
        return silent;
    }
}
