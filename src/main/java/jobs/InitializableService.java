/*
 * Tracks whether onServiceCreate has run; an override that skips super leaves isInitialized false.
 */
package jobs;

import android.content.Context;

public abstract class InitializableService {

    private boolean initialized = false;

    public void onServiceCreate(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public abstract void onServiceDestory();

}
