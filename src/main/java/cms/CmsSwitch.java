/*
 * Reads the CMS master switch that CmsRemoteDataManager stores and treats only the value 1 as on.
 */
package cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jobs.Obdaza;

public class CmsSwitch {
    static String TAG = "CMSInterceptor";
	// 默认不开启总开关
    static final int DEFAULT_CMS = 0;
    // 算法开关默认值
    static final int DEFAULT_CMS_ALGORITHM_CONTROL = 0;

    public static boolean isCmsEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obdaza.cms", Context.MODE_PRIVATE);
        int cmsSwitch = sharedPreferences.getInt("cms_key_switch", DEFAULT_CMS);
        // Any other value, including a missing key read as 0, counts as off.
        final boolean enabled = (1 == cmsSwitch);
        if (!enabled && Obdaza.debug)
            Log.d(TAG, "cms云控开关未打开");
        return enabled;
    }

}
