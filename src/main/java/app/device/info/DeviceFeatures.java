package app.device.info;

/**
 * All fields are read once, when the class is initialized, so later property changes are not seen.
 * Boolean flags are true only for the exact value "1"; "true", empty or null read as false.
 */
public class DeviceFeatures {

    /**
     * Type: String (path)
     **/
    public static final String systemTrackDir =
            DeviceInfo.getSystemProperty("ro.os_system_track_dir");

    /**
     * Type: bool
     * Default value: false
     * Comments: it's a android debug build.
     **/
    public static final boolean debuggable =
            "1".equals(DeviceInfo.getSystemProperty("ro.debuggable"));

    /**
     * Type: boolean
     * Default value: false
     **/
    public static final boolean aiboxSupport =
            "1".equals(DeviceInfo.getSystemProperty("ro.os_aibox_support"));

    /**
     * Type: boolean
     * Default value: false
     **/
    public static final boolean komTelephonySupport =
            "1".equals(DeviceInfo.getSystemProperty("ro.kom_telephony_support"));

    /**
     * Type: boolean
     * Default value: false
     **/
    public static final boolean komTelephonyEnabled =
            "1".equals(DeviceInfo.getSystemProperty("sys.telephony.kom.enable"));

    /**
     * Type: boolean
     * Default value: false
     **/
    public static final boolean foldableScreenSupport =
            "1".equals(DeviceInfo.getSystemProperty("ro.os_foldable_screen_support"));

    /**
     * Type: boolean
     * Default value: false
     **/
    public static final boolean flipScreenSupport =
            "1".equals(DeviceInfo.getSystemProperty("ro.os_flip_screen_support"));
}
