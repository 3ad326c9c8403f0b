/*
 * Answers whether a package name is in the push whitelist held by PushRepository, and reports that
 * whitelist's version. Both methods read the repository on every call. A missing whitelist,
 * missing app list or blank name counts as not listed, and a missing whitelist gives version 0.
 */
package app.push;

import android.text.TextUtils;

import com.transsion.push.bean.ConfigInfo;
import com.transsion.push.config.PushRepository;

import java.util.List;

public class PushWhitelist {
    public static boolean isInWhiteList(String pkg) {
        if (TextUtils.isEmpty(pkg)) return false;
        ConfigInfo.Whitelist whiteList = PushRepository.getInstance().getWhiteList();
        if (whiteList == null) return false;
        List<ConfigInfo.Apps> appList = whiteList.apps;
        if (appList == null) return false;

        for (ConfigInfo.Apps apps : appList) {
            // Null entries are skipped, and the match is exact and case-sensitive.
            if (apps == null) continue;
            if (pkg.equals(apps.pkg)) {
                return true;
            }
        }

        return false;
    }

    public static int getWhiteListVersion() {
        ConfigInfo.Whitelist whiteList = PushRepository.getInstance().getWhiteList();
        // Non-positive versions collapse to 0; for example, -1 returns 0.
        if (whiteList == null || whiteList.version <= 0) return 0;

        return whiteList.version;
    }
}
