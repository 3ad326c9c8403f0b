package jobs;

import android.text.TextUtils;

import com.obdaza.BuildConfig;

/**
 * Static utility methods for retrieving buildconfig fields.
 */
public class BuildInfo {

    static String majorVersion = "";

    static {
        // Keeps the text before the second dot: "3.14.2" gives "3.14". With fewer than two dots
        // the whole version name is kept.
        String versionName = getVersionName();
        int firstDot = versionName.indexOf(".");
        firstDot = versionName.indexOf(".", firstDot + 1);
        majorVersion = firstDot < 0 ? versionName : versionName.substring(0, firstDot);
    }

    /**
     * Flavor string.
     */
    private static String flavor = null;

    /**
     * Returns current flavor id string, or an empty string if no flavor is set.
     */
    public static String getFlavor() {
        // Only a non-empty value is cached. An empty or missing FLAVOR is looked up again on every
        // call.
        if (!TextUtils.isEmpty(flavor)) {
            return flavor;
        }
        try {
            flavor = (String) BuildConfig.class.getField("FLAVOR").get(null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        return (flavor != null) ? flavor : "";
    }

    /**
     * Current version code.
     */
    private static int versionCode = 0;

    /**
     * Returns version code, or 0 in case of error.
     */
    public static int getVersionCode() {
        // 0 means not loaded, so a failed lookup is retried on the next call.
        if (versionCode > 0) {
            return versionCode;
        }
        try {
            versionCode = (Integer) BuildConfig.class.getField("VERSION_CODE").get(null);
        } catch (Exception e) {
        }

        return versionCode;
    }

    /**
     * Current version name.
     */
    private static String versionName = null;

    /**
     * Returns current package's version name, or an empty string if it cannot be retrieved properly.
     */
    public static String getVersionName() {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try {
            versionName = (String) BuildConfig.class.getField("VERSION_NAME").get(null);
        } catch (Exception e) {
        }

        return (versionName != null) ? versionName : "";
    }


    public static class VersionTags {

        /**
         * Built on first use of VersionTags, after BuildInfo's static block has set majorVersion.
         */
        public static final String versionPrefix = "v" + majorVersion;
        public static final String liteTag = versionPrefix + "-lt";
        public static final String lightTag = versionPrefix + "-lg";

    }


    public static class ChannelConfig {

        public static final String channel;

        static {
            // lite and s12 share the -lt tag. Any other flavor, including an empty one, gets the
            // bare prefix.
            if ("lite".equals(getFlavor()) || "s12".equals(getFlavor())) {
                channel = VersionTags.liteTag;
            } else if ("light".equals(getFlavor())) {
                channel = VersionTags.lightTag;
            } else {
                channel = VersionTags.versionPrefix;
            }
        }

    }

}
