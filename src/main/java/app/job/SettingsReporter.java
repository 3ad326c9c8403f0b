/*
 * Takes a snapshot of many System, Secure and Global settings plus a few hardware and service
 * states, groups them into named Bundles inside one TrackData, and hands that to AthenaDelegator
 * in a single trackSettingSwitch call. A static block reads a remote JSON config once, when the
 * class loads. That config can change the run period and name extra setting keys to copy. The
 * constructor then passes the period to PeriodicSubJob. doJob builds each group in its own block
 * and relies on private helpers for values that need reflection, a content provider query or a
 * rule table.
 */
package app.job;

import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.display.ColorDisplayManager;
import android.hardware.face.FaceManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.view.RotationPolicy;
import com.android.internal.widget.LockPatternUtils;
import com.obdaza.cloudControl.RemoteConfigGetter;
import com.transsion.athena.data.TrackData;

import java.lang.reflect.Method;
import java.time.LocalTime;

import org.json.JSONArray;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import util.ContextHolder;
import app.device.info.DeviceInfo;
import jobs.PeriodicSubJob;
import jobs.SubJobListener;

public class SettingsReporter extends PeriodicSubJob {
    /**
     * Stays null when the remote config is empty or fails to parse; doJob then leaves out the
     * extend_status group entirely.
     */
    public static JSONObject settingsConfig;
    /**
     * Milliseconds between runs; Java passes it by value to the superclass constructor, so a later
     * change to this field doesn't reach an instance already built.
     */
    public static long periodMillis;

    static {
        // 60*60*24*7*1000 = 604,800,000 ms, one week; the product still fits in an int, so the int
        // multiply does not overflow before it widens to long.
        periodMillis = 60 * 60 * 24 * 7 * 1000;
        try {
            // 网络上获取需要采集的特殊系统设置
            String settingsCollectConfig = RemoteConfigGetter.getConfig(ContextHolder.get(), "com_obdaza_settings_track");
            if (!TextUtils.isEmpty(settingsCollectConfig)) {
                settingsConfig = new JSONObject(settingsCollectConfig);
                // A config without "period" keeps the one-week default; for example
                // {"period":3600000} sets a one-hour period.
                periodMillis = settingsConfig.optLong("period", 60 * 60 * 24 * 7 * 1000);
            }
        } catch (Exception e) {
            // optLong never throws, so any exception here comes before settingsConfig is assigned:
            // settingsConfig stays null and periodMillis keeps its default.
            Log.e("Obdaza", Log.getStackTraceString(e));
        }
    }

    public SettingsReporter(SubJobListener listener, Context context) {
        // periodMillis is already set here, because the static initializer runs before any
        // constructor.
        super(listener, context, periodMillis, "shutdownverify");
    }

    /**
     * Looks up a public no-argument getDsOn on the AudioManager's runtime class; where it is
     * absent, the NoSuchMethodException, or a null that fails to unbox, lands in the catch and
     * gives false.
     */
    private boolean isDolbyOn() {
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Class<?> managerClass = manager.getClass();
            Method getDsOn = managerClass.getMethod("getDsOn");
            boolean flag = (boolean) getDsOn.invoke(manager);
            Log.d("Obdaza", "getDsOn result = " + flag);
            return flag;

        } catch (Exception e) {
            Log.e("Obdaza", "getDsOn e = " + e.getMessage());
            return false;
        }
    }

    // 锁屏通知显示规则
    private int getLockDisplayRule() {
        // Reduces three settings and the lock state to a rule code from 0 to 4; the first matching
        // branch below wins, so the order of the tests matters.
        final ContentResolver cR = context.getContentResolver();
        int allNotifications;
        int onlyUnseenNotifications;
        int showNotifications;
        int redactNotifications;
        int publicMode = 0;

        // Unset values count as shown and private (1); the face-unlock setting counts as off (0).
        showNotifications = Settings.Secure.getInt(cR, "lock_screen_show_notifications",
                1);
        redactNotifications = Settings.Secure.getInt(cR,
                "lock_screen_allow_private_notifications",
                1);
        allNotifications = Settings.Secure.getInt(cR,
                "face_unlock_allow_show_notifications", 0);
        LockPatternUtils lpu = new LockPatternUtils(context);
        // True when the current user has a secure lock credential, which splits cases 1, 2 and 3
        // below.
        boolean stealthMode = lpu.isSecure(UserHandle.myUserId());

        if (showNotifications == 1 && redactNotifications == 1) {
            publicMode = 1;
        }
        if (showNotifications == 1 && redactNotifications == 0) {
            onlyUnseenNotifications = 1;
        } else {
            onlyUnseenNotifications = 0;
        }

        // Folds any value other than 1 to 0, for example a stored 2 becomes 0.
        if (allNotifications == 1) {
            allNotifications = 1;
        } else {
            allNotifications = 0;
        }

        // Traced cases: show=1 and private=1 gives 1. show=1 and private=0 without a secure lock
        // also gives 1. With a secure lock, face 0 gives 2 and face 1 gives 3. show=0 gives 4.
        // show=1 with private at another value, such as 2, gives 0.
        if (publicMode == 1 || (onlyUnseenNotifications == 1 && stealthMode == false)) {
            return 1;
        } else if (onlyUnseenNotifications == 1 && stealthMode == true && allNotifications == 0) {
            return 2;
        } else if (onlyUnseenNotifications == 1 && stealthMode == true && allNotifications == 1) {
            return 3;
        } else if (showNotifications == 0) {
            return 4;
        } else {
            return 0;
        }
    }
    // 导航栏是否为按键导航
    private boolean isNavBarVisible() {
        try {
            final Resources res = context.getResources();
            // getIdentifier returns 0 when the resource is missing; getDimensionPixelSize(0) then
            // throws, and the catch returns false.
            final int navBarHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            // True only when the bar has a nonzero height and navigation_mode is 0, which is also
            // the value used when the setting is unset.
            return res.getDimensionPixelSize(navBarHeightId) != 0 &&
                    Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 0;
        } catch (Exception e) {
            Log.e("Obdaza", Log.getStackTraceString(e));
            return false;
        }
    }
    // 是否开启搜索手机
    private boolean isFindPhoneOn() {
        final String URI_SWITCH_INFO = "content://tech.palm.find.common.SwitchProvider/switch_info";
        final String SWITCH_NAME = "isSwitchOn";
        // try-with-resources closes the cursor. A null cursor, an empty result or any exception
        // ends at the final return false.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse(URI_SWITCH_INFO),
                new String[]{SWITCH_NAME}, null,
                null, null)) {
            if (cursor != null) {
                // The loop returns on its first row, so only that row counts, and its value must
                // be exactly the string "true".
                while (cursor.moveToNext()) {
                    return "true".equals(cursor.getString(cursor.getColumnIndex(SWITCH_NAME)));
                }
            }
        } catch (Exception e) {
            Log.e("Obdaza", Log.getStackTraceString(e));
        }
        return false;
    }
    // 热点
    private boolean isWifiApOn() {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod looks only at the runtime class itself, and setAccessible allows a
            // non-public method to be called. Catching Throwable means even errors end in false.
            final Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {
            Log.e("Obdaza", Log.getStackTraceString(ignored));
        }
        return false;
    }
    // 是否打开无线声音
    private boolean isWirelessSoundOpen() {
        try {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // getParameters is called through reflection with this key, and the reply is a
            // key=value string.
            String contentIsWirelessSoundOpen = (String) manager.getClass()
                    .getDeclaredMethod("getParameters", String.class).invoke(manager, "GetWirelessSoundState");
            Log.d("Obdaza", "isWirelessSoundOpen: " + contentIsWirelessSoundOpen);
            // Only the exact reply "GetWirelessSoundState=1" counts as open; a null or any other
            // reply gives false.
            boolean flag = TextUtils.equals(contentIsWirelessSoundOpen, "GetWirelessSoundState=1");
            return flag;

        } catch (Exception e) {
            Log.e("Obdaza", "isWirelessSoundOpen e = " + e.getMessage());
            return false;
        }
    }
    // 获取uri中的title参数
    private String extractTitle(String rule) {
        if (rule != null && rule.contains("title=")) {
            return Uri.parse(rule).getQueryParameter("title");
        }
        return "";
    }
    @Override
    public void doJob() {
        final AthenaDelegator athena = AthenaDelegator.getInstance(context);
        final ContentResolver config = context.getContentResolver();
        final int userId = UserHandle.myUserId();

        // 防盗机开关状态
        final int shutdownPwdValue = Settings.System.getInt(config, "tran_settings_shutdown_pwd_on", -1);
        if (shutdownPwdValue != -1) athena.trackAntiTheftPasswordStatus(shutdownPwdValue);

        // Every group below is added to this one TrackData, and it is sent once at the end.
        final TrackData data = new TrackData();

        // 蓝牙状态
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // nfc状态
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // 热点与共享
        {
            Bundle hotSpotStatus = new Bundle();
            hotSpotStatus.putInt("hot_spot", isWifiApOn() ? 1 : 0);
            // The key is suffixed with the user id, so user 0 reads "airTransfer0".
            hotSpotStatus.putInt("pc_send", Settings.Global.getInt(config, "airTransfer" + userId, 0));
            // 1 only when an adapter exists and is enabled; a device without NFC gives 0.
            hotSpotStatus.putInt("nfc", (nfcAdapter != null && nfcAdapter.isEnabled()) ? 1 : 0);
            hotSpotStatus.putInt("fly_mode", Settings.Global.getInt(config, Settings.Global.AIRPLANE_MODE_ON, 0));
            data.h("hot_spot_status", hotSpotStatus);
        }
        // 个性化
        {
            // The system property sets the default only: "1" makes an unset keyguard_quick_panel
            // read as 1, and anything else makes it read as 0.
            final int descryOfBootBoxStoreValue = "1".equals(DeviceInfo.getSystemPropertyOrDefault("ro.keyguard_quick_panel", "0")) ? 1 : 0;
            Bundle personalStatus = new Bundle();
            final int quickPanel = Settings.Secure.getInt(config, "keyguard_quick_panel", descryOfBootBoxStoreValue);
            personalStatus.putInt("card", quickPanel);
            final int aodSetting = Settings.Secure.getInt(config, "aod_is_show", 0);
            personalStatus.putInt("AOD", aodSetting);
            data.h("personal_status", personalStatus);
        }
        // 显示设置
        {
            final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // These stay null without a UiModeManager, and the two period strings then become
            // empty.
            LocalTime nightEnd = null, nightStart = null;
            if (uiModeManager != null) {
                nightStart = uiModeManager.getCustomNightModeStart();
                nightEnd = uiModeManager.getCustomNightModeEnd();
            }
            final ColorDisplayManager colorDisplayManager = context.getSystemService(ColorDisplayManager.class);
            // 色温：大于7为0，小于7为2，等于7为1
            int tran_default_temperature_index = Settings.System.getInt(config, "tran_default_temperature_index",
                    7);
            // An unset index falls back to 7 and so maps to 1.
            int userTemperatureMode = tran_default_temperature_index > 7 ? 0 : (tran_default_temperature_index < 7 ? 2 : 1);

            Bundle displayStatus = new Bundle();
            displayStatus.putInt("set_mode", uiModeManager != null ? uiModeManager.getNightMode() : 0);
            // Hour and minute are joined without padding, so 07:05 becomes "7:5". The bright
            // period takes the night end and the dark period takes the night start.
            displayStatus.putString("set_bright_period", nightEnd != null ?
                    nightEnd.getHour() + ":" + nightEnd.getMinute() : "");
            displayStatus.putString("set_dark_period", nightStart != null ?
                    nightStart.getHour() + ":" + nightStart.getMinute() : "");
            displayStatus.putInt("set_refresh_rate", Settings.System.getInt(config, "tran_refresh_mode", 10000));
            // 1 only when the manager exists and night display is currently active.
            displayStatus.putInt("set_eye_protect", colorDisplayManager != null && colorDisplayManager
                    .isNightDisplayActivated() ? 1 : 0);
            displayStatus.putInt("rhythm_eye_protect", Settings.Secure.getInt(config, "rhythm_eye_care_activated", 0));
            // The same font scale is written again as size in font_status.
            displayStatus.putFloat("set_word_size", Settings.System.getFloat(config,
                    Settings.System.FONT_SCALE, 1.f));
            displayStatus.putInt("auto_display", Settings.System.getInt(config,
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
            displayStatus.putInt("hardlight_mode", Settings.System.getInt(config,
                    "tran_settings_high_brightness_mode_support", 0));
            displayStatus.putInt("antitouch_mode", Settings.System.getInt(config, "show_inadvertent", 0));
            // 1 when rotation is not locked, meaning the screen turns with the device.
            displayStatus.putInt("autoscreen_mode", !RotationPolicy.isRotationLocked(context) ? 1 : 0);
            int colorMode = Settings.System.getInt(config, "tran_default_color_mode", 0);
            displayStatus.putInt("color_1", colorMode);
            displayStatus.putInt("color_2", userTemperatureMode);
            displayStatus.putLong("screen_close", Settings.System.getLong(config, Settings.System.SCREEN_OFF_TIMEOUT, 30000));
            data.h("display_status", displayStatus);
        }
        // 音效
        {
            final String rawDTS = Settings.Global.getString(config, "dtsMode");
            // A null or unmatched dtsMode stays 0; "Attached2", "Attached3" and "Attached4" map to
            // 1, 2 and 3.
            int value = 0;
            if (rawDTS != null) {
                switch (rawDTS) {
                    case "Attached2":
                        value = 1;
                        break;
                    case "Attached3":
                        value = 2;
                        break;
                    case "Attached4":
                        value = 3;
                        break;
                }
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Bundle soundStatus = new Bundle();
            soundStatus.putInt("no_disturb", Settings.Global.getInt(config, "zen_mode", 0));
            soundStatus.putInt("call_vibration", Settings.System.getInt(config, "ring_vibration_intensity", 0));
            soundStatus.putInt("dts", value);
            // Each ringtone setting is a URI string, and only its title query parameter is kept.
            soundStatus.putString("sim1", extractTitle(Settings.System.getString(config, Settings.System.RINGTONE)));
            soundStatus.putString("sim2", extractTitle(Settings.System.getString(config, "ringtone_sim2")));
            soundStatus.putString("notice", extractTitle(Settings.System.getString(config,
                    Settings.System.NOTIFICATION_SOUND)));
            soundStatus.putInt("dtmf_tone", Settings.System.getInt(config, Settings.System.DTMF_TONE_WHEN_DIALING,
                    1));
            soundStatus.putInt("screenshot_sound", Settings.Global.getInt(config, "screenshot_sound", 1));
            soundStatus.putInt("tran_delete_sound_enable", Settings.Global.getInt(config, "tran_delete_sound_enable", 1));
            soundStatus.putInt("lockscreen_sounds_enabled", Settings.System.getInt(config,
                    Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 1));
            soundStatus.putInt("charging_sounds_enabled", Settings.Secure.getInt(config,
                    Settings.Global.CHARGING_SOUNDS_ENABLED, 1));
            soundStatus.putInt("sound_effects_enabled", Settings.System.getInt(config,
                    Settings.System.SOUND_EFFECTS_ENABLED, 1));
            soundStatus.putInt("haptic_feedback_enabled", Settings.System.getInt(config,
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 1));
            // Any nonzero stored value is folded to 1.
            soundStatus.putInt("fade_in", Settings.System.getInt(config,
                    "ringtone_gradually_ring", 0) != 0 ? 1 : 0);
            // Each helper catches its own failures and returns false, which is stored as 0.
            soundStatus.putInt("dolby", isDolbyOn() ? 1 : 0);
            soundStatus.putInt("denoise", Settings.Global.getInt(config, "tran_tdd_dual_mic_controller", 0));
            soundStatus.putInt("wireless_mic", isWirelessSoundOpen() ? 1 : 0);
            // Stream volume indexes are multiplied by 10, so index 7 is stored as 70.
            soundStatus.putInt("media_volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
            soundStatus.putInt("ringing_volume", audioManager.getStreamVolume(AudioManager.STREAM_RING) * 10);
            soundStatus.putInt("notice_volume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * 10);
            soundStatus.putInt("clock_volume", audioManager.getStreamVolume(AudioManager.STREAM_ALARM) * 10);
            // The raw reply strings from getParameters are stored exactly as returned.
            soundStatus.putString("voiceprint_denoise", audioManager.getParameters("vpnrEnable"));
            soundStatus.putString("voiceprint", audioManager.getParameters("vpnrEnrollmentExist"));
            data.h("sound_status", soundStatus);
        }
        // 安全与保密===============

        int password_quality = 0;
        // Quality codes are remapped as follows. SOMETHING becomes 3, NUMERIC becomes 4, and
        // anything above NUMERIC becomes 5. Values between UNSPECIFIED and SOMETHING are stored
        // unchanged. An exception keeps whatever value had been reached, which is 0 if the first
        // call fails.
        try {
            final LockPatternUtils lpu = new LockPatternUtils(context);
            password_quality = lpu.getActivePasswordQuality(userId);
            if (password_quality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                UserManager um = context.getSystemService(UserManager.class);
                int ownerUserId = um.getCredentialOwnerProfile(userId);
                // With no password quality, this gives 0 when the lock screen is disabled for the
                // credential-owner profile and 1 otherwise.
                password_quality = lpu.isLockScreenDisabled(ownerUserId) ? 0 : 1;
            } else if (password_quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
                password_quality = 3;
            } else if (password_quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                password_quality = 4;
            } else if (password_quality > DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                password_quality = 5;
            }
        } catch (Exception e) {
            Log.e("Obdaza", Log.getStackTraceString(e));
        }
        // set_locker becomes 1 whenever this string is non-empty, whatever it holds.
        final String appLockerValue = Settings.Secure.getString(config, "com.transsion.applock.lock.value");
        final FingerprintManager fingerprintManager =  (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        final FaceManager faceManager = context.getSystemService(FaceManager.class);
        Bundle safetyStatus = new Bundle();
        // The stored timeout is divided by 1000, so 30000 becomes 30; unset gives 0.
        safetyStatus.putLong("lock", Settings.Secure.getLong(config, "lock_screen_lock_after_timeout", 0L) / 1000);
        // One try covers both checks, so if the fingerprint call throws, the face entry is skipped
        // too and neither key is set.
        try {

            safetyStatus.putInt("fingerprint", fingerprintManager != null &&
                    fingerprintManager.hasEnrolledFingerprints() ? 1 : 0);
            safetyStatus.putInt("face", faceManager != null && faceManager.hasEnrolledTemplates() ? 1 : 0);
        } catch (Exception e) {
            Log.e("Obdaza", Log.getStackTraceString(e));
        }
        safetyStatus.putInt("set_password", password_quality);
        safetyStatus.putInt("set_locker", !TextUtils.isEmpty(appLockerValue) ? 1 : 0);
        safetyStatus.putInt("close_password", Settings.System.getInt(config, "tran_settings_shutdown_pwd_on", 0));
        safetyStatus.putInt("unlock_photo", Settings.Global.getInt(config, "tech_palm_find_unlock_capture", 0));
        safetyStatus.putInt("alarm", SystemProperties.getInt("ro.anti_theft", 4));
        safetyStatus.putInt("find", isFindPhoneOn() ? 1 : 0);
        data.h("safety_status", safetyStatus);
        // 存储空间
        {
            Bundle storageStatus = new Bundle();
            storageStatus.putInt("low_storage", Settings.Secure.getInt(config, "low_storage_check", 0));
            data.h("storage_status", storageStatus);
        }
        // 系统服务=======================
        {
            Bundle systemStatus = new Bundle();
            // 2 when isNavBarVisible returns true; otherwise 1, including when that helper fails.
            systemStatus.putInt("set_navi", isNavBarVisible() ? 2 : 1);// 手势 还是 虚线
            // Stored as the raw setting string, which is null when unset.
            systemStatus.putString("accessibility", Settings.Secure.getString(config, "enabled_accessibility_services"));
            systemStatus.putInt("search", Settings.Secure.getInt(config, "search_all_entrypoints_enabled", 1));
            data.h("system_status", systemStatus);
        }

        // 通知===============================
        {
            Bundle noticeStatus = new Bundle();
            noticeStatus.putInt("chat", Settings.Global.getInt(config, "notification_bubbles", 1));
            noticeStatus.putInt("smart_notice", Settings.Global.getInt(config,
                    "os_settings_open_smart_reminder", 1));
            noticeStatus.putInt("lock_control", Settings.Global.getInt(config,
                    "keyguard_qs_panel_enable", 1));
            noticeStatus.putInt("lock_notice", Settings.Global.getInt(config,
                    "keyguard_notification_panel_enable", 1));
            noticeStatus.putInt("notification_icon", Settings.Global.getInt(config, "notification_icon", 1));
            noticeStatus.putInt("lockscreen_wakeup", Settings.Global.getInt(config,
                    "tran_notification_screenon", 1));
            // AI服务
            if ("1".equals(DeviceInfo.getSystemPropertyOrDefault("ro.os_ai_notification_summary_sr_sa_0003_001_support", "0"))) {
                noticeStatus.putInt("ai_abstract", Settings.Secure.getInt(config,
                        "ai_notification_summary_toggle", 0));
            }
            // 通知 - 锁屏通知显示规则
            noticeStatus.putInt("lock_displayrule", getLockDisplayRule());
            // 1 only when the stored value is exactly 1, and an unset value counts as 1.
            noticeStatus.putInt("lock_new_notice", Settings.Secure.getInt(config,
                    "lock_screen_show_only_unseen_notifications", 1) == 1 ? 1 : 0);
            noticeStatus.putInt("banner_notice_style", Settings.Secure.getInt(config,
                    "os_settings_hover_notify_style", 1));
            data.h("notice_status", noticeStatus);
        }

        // 指示灯
        {
            Bundle lightStatus = new Bundle();
            lightStatus.putInt("light", Settings.Global.getInt(config, "tran_led_lighting_setting", 1));
            // A raw string, null when unset; every other light entry is an int.
            lightStatus.putString("time", Settings.Global.getString(config, "tran_led_trigger_time_setting"));
            lightStatus.putInt("call", Settings.Global.getInt(config, "tran_led_call_setting", 1));
            lightStatus.putInt("notice", Settings.Global.getInt(config, "tran_led_notification_setting", 1));
            lightStatus.putInt("charge", Settings.Global.getInt(config, "tran_led_charge_setting", 1));
            lightStatus.putInt("game", Settings.Global.getInt(config, "tran_led_game_launch_setting", 1));
            lightStatus.putInt("photo", Settings.Global.getInt(config, "tran_led_camera_setting", 1));
            lightStatus.putInt("asistant", Settings.Global.getInt(config, "tran_led_ella_lighting_setting", 1));
            lightStatus.putInt("hardware", Settings.Global.getInt(config, "tran_led_hardware_setting", 1));
            lightStatus.putInt("heart", Settings.Global.getInt(config, "tran_led_heart_rate_setting", 1));
            lightStatus.putInt("music", Settings.Global.getInt(config, "tran_led_music_lighting_setting", 1));
            // "party" reads party_mode, while "party_mode" below reads a different LED key.
            lightStatus.putInt("party", Settings.Global.getInt(config, "party_mode",
                    1));
            lightStatus.putInt("party_mode", Settings.Global.getInt(config, "tran_led_party_mode_lighting_setting", 1));
            lightStatus.putInt("flip", Settings.Global.getInt(config, "tran_led_reverse_setting", 0));
            lightStatus.putInt("startup", Settings.Global.getInt(config,
                    "tran_led_start_boot_lighting_setting", 1));
            lightStatus.putInt("timer", Settings.Global.getInt(config, "tran_led_timer_setting", 1));
            lightStatus.putInt("widget", Settings.Global.getInt(config, "tran_led_widget_setting", 1));
            lightStatus.putInt("vol", Settings.Global.getInt(config, "tran_led_volume_setting", 1));
            data.h("light_status", lightStatus);
        }

        // 多用户
        {
            Bundle accountStatus = new Bundle();
            accountStatus.putInt("multi_user", Settings.Global.getInt(config, Settings.Global.USER_SWITCHER_ENABLED, 0));
            data.h("account_status", accountStatus);
        }

        // sim
        {
            Bundle simStatus = new Bundle();
            simStatus.putInt("5G", Settings.Global.getInt(config, "tran_5g_switch_onoff", 0));
            data.h("sim_card_status", simStatus);
        }

        // 蓝牙状态
        {
            Bundle bluetoothStatus = new Bundle();
            // 1 only in STATE_ON; turning on and turning off both report 0.
            bluetoothStatus.putInt("bluetooth", bluetoothAdapter != null &&
                    bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ? 1 : 0);
            data.h("bluetooth_status", bluetoothStatus);
        }

        // 字体
        {
            Bundle fontStatus = new Bundle();
            // The same FONT_SCALE value as set_word_size in display_status.
            fontStatus.putFloat("size", Settings.System.getFloat(config, Settings.System.FONT_SCALE, 1.f));
            fontStatus.putInt("weight", Settings.Secure.getInt(config, "font_weight_adjustment", 0));
            data.h("font_status", fontStatus);
        }

        // 灵动岛
        {
            Bundle dynamicIslandStatus = new Bundle();
            dynamicIslandStatus.putInt("dynamic_island_status",
                    Settings.Global.getInt(config, "os_island_switch", 1));
            dynamicIslandStatus.putInt("dynamic_island_face",
                    Settings.Global.getInt(config, "os_island_face_unlock_switch", 1));
            dynamicIslandStatus.putInt("dynamic_island_call",
                    Settings.Global.getInt(config, "os_island_background_call_switch", 1));
            data.h("dynamic_island", dynamicIslandStatus);
        }

        {
            // 位置服务
            Bundle locationStatus = new Bundle();
            locationStatus.putInt("location_mode", Settings.Secure.getInt(config, "location_mode", 0));
            data.h("location_status", locationStatus);
        }
        {
            // WLAN
            Bundle wlan_status = new Bundle();
            wlan_status.putInt("auto_wlan", Settings.Global.getInt(config, "wifi_wakeup_enabled", 0));
            data.h("wlan_status", wlan_status);
        }

        // 远程配置获得的get项
        if (settingsConfig != null) {
            Bundle extendStatus = new Bundle();
            // The three optional arrays name keys read from Global, Secure and System in that
            // order. Bundle.putString replaces, so a key listed in both globals and systems keeps
            // its System value. optString also turns non-string elements into text, for example 5
            // becomes "5".
            JSONArray jsonArray = settingsConfig.optJSONArray("globals");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String key = jsonArray.optString(i);
                    extendStatus.putString(key, Settings.Global.getString(config, key));
                }
            }
            jsonArray = settingsConfig.optJSONArray("secures");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String key = jsonArray.optString(i);
                    extendStatus.putString(key, Settings.Secure.getString(config, key));
                }
            }
            jsonArray = settingsConfig.optJSONArray("systems");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String key = jsonArray.optString(i);
                    extendStatus.putString(key, Settings.System.getString(config, key));
                }
            }
            // Keys whose setting is unset still count here, because they are stored with a null
            // value.
            if (extendStatus.size() > 0) {
                data.h("extend_status", extendStatus);
            }
        }
        // All groups go out in this single call, and finish(true) follows whichever values fell
        // back to defaults.
        athena.trackSettingSwitch(data);
        finish(true);
    }
}
