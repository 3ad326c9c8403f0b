package app.privovan;

import android.content.Context;
import android.util.Log;

import jobs.InitializableService;

/**
 * The PrivoVan service entry TPMSService starts; TestActivity switches its test mode.
 */
public class PrivoVanManager extends InitializableService {
    private static PrivoVanManager instance;
    private boolean testMode;

    public static synchronized PrivoVanManager getInstance() {
        if (instance == null) {
            instance = new PrivoVanManager();
        }
        return instance;
    }

    @Override
    public void onServiceCreate(Context context) {
        super.onServiceCreate(context);
        Log.d("PrivoVan", "onServiceCreate: testMode = " + testMode);
    }

    @Override
    public void onServiceDestory() {
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

}
