/*
 * Translates comma-separated channel rule strings of the form name=0 or name=1, followed by one
 * closing character such as ';', into changes on a NotificationChannel. Each changed channel is
 * then pushed to the system through INotificationManager. applyStoredRules is the entry point: it
 * reads the stored rows for the notification's package and channel, saves a snapshot of the
 * channel's current settings as an origin rule on first use, and passes the remote rule string to
 * executeChannelRules. That method splits the string, turns each value into a boolean and calls
 * applyChannelRule. applyChannelRule skips any setting whose key is in NotiCenterManager2's shared
 * channelFlags set, then dispatches to one apply method per rule name.
 */
package app.privovan;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import jobs.Obdaza;
import notidb.NotiDbHelper;

/**
 * 将云端下发的渠道规则（如 "swh=1,mute=0,badge=1,...;"）应用到通知渠道上。
 */
public class ChannelRuleApplier {

    /**
     * 根据渠道当前的设置生成原始规则串。
     */
    private String buildChannelOriginRule(NotificationChannel nc) {
        // Each getter result becomes "1" or "0". Example: a channel at IMPORTANCE_HIGH with badges
        // on, VISIBILITY_PRIVATE, a sound and no vibration gives
        // "swh=1,mute=0,badge=1,banner=1,lockscr=1,ring=1,vib=0;".
        String switchState = isSwitchOn(nc) ? "1" : "0";
        String muteState = isMuted(nc) ? "1" : "0";
        String badgeState = isBadgeEnabled(nc) ? "1" : "0";

        String bannerEnable = isBannerEnabled(nc) ? "1" : "0";
        String lockscreenEnable = isLockscreenVisible(nc) ? "1" : "0";
        String ringEnable = isRingEnabled(nc) ? "1" : "0";
        String vibrateEnable = isVibrateEnabled(nc) ? "1" : "0";
        String originRule = "swh="
                + switchState
                + ",mute=" + muteState
                + ",badge=" + badgeState
                + ",banner=" + bannerEnable
                + ",lockscr=" + lockscreenEnable
                + ",ring=" + ringEnable
                + ",vib=" + vibrateEnable + ";";

        Log.d("os_noti_center_rule", "buildChannelOriginRule: originRule = " + originRule + " ,channel " + nc);
        return originRule;
    }

    /**
     * @param rule 规则名称
     * @return 对应的设置项名称，无效规则返回空串
     */
    public static String mapRuleToSetting(String rule) {
        // The returned name is appended to the "pkg##channelId##" prefix to form the user-edit
        // key. For an unknown rule the empty string leaves just the prefix.
        switch (rule) {
            case "swh":
                return "block";
            case "mute":
                return "allow_the_mute";
            case "badge":
                return "badge";
            case "banner":
                return "high_importance";
            case "lockscr":
                return "visibility_override";

            case "ring":
                return "ringtone";
            case "vib":
                return "vibrate";
            default:
                Log.d("os_noti_center_rule", "realExecChannelNotiSwitchState: invalid rule");
                break;
        }
        return "";
    }

    /**
     * The key is plain concatenation, so "p##c##" plus "badge" gives "p##c##badge". The lookup
     * holds the set's own lock because NotiCenterManager2 owns and shares that set.
     */
    public static boolean isUserEdited(String pkgChannelIdSetting, String setting) {
        String key = pkgChannelIdSetting + setting;
        synchronized (NotiCenterManager2.getInstance().channelFlags) {
            return NotiCenterManager2.getInstance().channelFlags.contains(key);
        }
    }

    /**
     * Without '=' the index is 0, so the name is the empty string, which matches no case in
     * applyChannelRule. "badge=0" gives "badge".
     */
    public static String getRuleName(String itemSwitch) {
        int ruleNameIndex = itemSwitch.contains("=") ? itemSwitch.indexOf("=") : 0;
        return itemSwitch.substring(0, ruleNameIndex);
    }

    /**
     * Takes everything after the first '=', so "lockscr=1" gives "1". Without '=' the index stays
     * 0 and the first character is dropped, so the result is neither "0" nor "1" and
     * executeChannelRules skips the item. An empty item gives an empty value.
     */
    public static String getRuleValue(String itemSwitch) {
        int ruleValueIndex = itemSwitch.contains("=") ? itemSwitch.indexOf("=") : 0;
        String switchState = "";
        if (itemSwitch.length() > 0) {
            switchState = itemSwitch.substring(ruleValueIndex + 1);
        }
        return switchState;
    }

    /**
     * itemSwitch is the bare rule name here. pkgChannelIdSetting must end in "##" so that the
     * mapped setting name completes the user-edit key.
     */
    public static void applyChannelRule(String pkg, boolean switchState, int uid, NotificationChannel channel, String pkgChannelIdSetting, String itemSwitch) {
        if (pkg == null) return;

        // A setting the user changed by hand wins: only this one rule is dropped, and the caller's
        // loop still applies the others.
        if (isUserEdited(pkgChannelIdSetting, mapRuleToSetting(itemSwitch))) {
            if (Obdaza.debug) Log.d("os_noti_center_rule", "ignore set: " + pkg + "##" + itemSwitch + ", cause edited by user");
            return;
        }

        switch (itemSwitch) {
            case "swh":
                applySwitchRule(pkg, switchState, uid, channel);
                break;
            case "mute":
                applyMuteRule(pkg, switchState, uid, channel);
                break;
            case "badge":
                applyBadgeRule(pkg, switchState, uid, channel);
                break;
            case "banner":
                applyBannerRule(pkg, switchState, uid, channel);
                break;
            case "lockscr":
                applyLockscreenRule(pkg, switchState, uid, channel);
                break;
            case "ring":
                applyRingRule(pkg, switchState, uid, channel);
                break;
            case "vib":
                applyVibrateRule(pkg, switchState, uid, channel);
                break;
            default:
                Log.d("os_noti_center_rule", "realExecChannelNotiSwitchState: invalid rule");
                break;
        }
    }

    public static void applyBadgeRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        channel.setShowBadge(switchState);
    }

    // 仅记录日志，不修改渠道
    public static void applyBannerRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
    }

    public static void applyLockscreenRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        // On maps to VISIBILITY_PUBLIC and off to VISIBILITY_SECRET, the one value
        // isLockscreenVisible treats as hidden.
        if (switchState) {
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        }
    }

    public static void applyMuteRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        // The choice uses getOriginalImportance, not the current importance. Example: an original
        // of HIGH gives LOW for mute=1 and HIGH for mute=0, while an original of MIN gives MIN for
        // mute=1 and DEFAULT for mute=0.
        if (switchState) {
            if (channel.getOriginalImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
                channel.setImportance(channel.getOriginalImportance());
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
        } else {
            if (channel.getOriginalImportance() >= NotificationManager.IMPORTANCE_DEFAULT) {
                channel.setImportance(channel.getOriginalImportance());
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            }
        }
    }

    public static void applyRingRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        // On points the channel at the system notification sound setting with default audio
        // attributes. Off clears both, which isRingEnabled reads as a null sound.
        if (switchState) {
            channel.setSound(Uri.parse("content://settings/system/notification_sound"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        } else {
            channel.setSound(null, null);
        }
    }

    public static void applySwitchRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        // On keeps a channel already at IMPORTANCE_LOW there and raises every other level, NONE
        // and DEFAULT included, to IMPORTANCE_HIGH. Off sets NONE, the one level isSwitchOn
        // reports as off.
        if (switchState) {
            if (channel.getImportance() == NotificationManager.IMPORTANCE_LOW) {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            }
        } else {
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        }
    }

    public static void applyVibrateRule(String pkg, boolean switchState, int uid, NotificationChannel channel) {
        Log.i("os_noti_center_rule", "setChannelNotiSwitch: pkg = " + pkg + ", enable = " + switchState);
        channel.enableVibration(switchState);
    }

    /**
     * 设置应用渠道推送开关
     *
     * @param switchRule 渠道规则串，如 swh=1,badge=0,...;
     */
    public void executeChannelRules(INotificationManager nm, String pkg, String switchRule, NotificationChannel channel, int uid) {
        // A null channel or an empty rule string ends the call with no change.
        if (channel == null) {
            return;
        }

        Log.d("os_noti_center_rule", "exeChannelPrivoVan: uid = " + uid + ", rule = " + switchRule);
        Log.d("os_noti_center_rule", "exeChannelPrivoVan: channel = " + channel);
        if (switchRule.length() < 1) {
            return;
        }

        // swh=1,badge=0,banner=0,lockscr=1,ring=1,vib=1,
        String noSpaceRule = switchRule.replace(" ", "");
        String topAllRuleList = noSpaceRule.substring(0, noSpaceRule.length() - 1);

        // 对每条规则循环判断，根据规则执行 xx=0,
        if (topAllRuleList != null) {
            String[] switchItems = topAllRuleList.split(",");
            for (String itemSwitch : switchItems) {
                String ruleName = getRuleName(itemSwitch);
                String ruleValue = getRuleValue(itemSwitch);
                if (Obdaza.debug)
                    Log.i("os_noti_center_rule", "exePrivoVan pkg:" + pkg + ", itemSwitch:" + itemSwitch + ", switchState:" + ruleValue);
                boolean switchState;
                // Only the exact values "0" and "1" are acted on; anything else, such as "2" or an
                // empty value, skips the item.
                if ("0".equals(ruleValue)) {
                    switchState = false;
                } else if ("1".equals(ruleValue)) {
                    switchState = true;
                } else {
                    continue;
                }

                // The trailing "##" lets applyChannelRule append the setting name directly, giving
                // keys such as "p##c##block" for rule swh.
                String pkgChannelIdSetting = pkg + "##" + channel.getId() + "##";
                Log.d("os_noti_center_rule", "exeChannelPrivoVan: pkgChannelId = " + pkgChannelIdSetting);
                applyChannelRule(pkg, switchState, uid, channel, pkgChannelIdSetting, ruleName);
                // The channel is sent after each applied item, so n valid items mean n updates,
                // each carrying every change made so far. A RemoteException is logged and the loop
                // continues, and with nm null the changes stay on the local object.
                if (nm != null) {
                    try {
                        nm.updateNotificationChannelForPackage(pkg, uid, channel);
                    } catch (RemoteException e) {
                        Log.e("os_noti_center_rule","exeChannelPrivoVan update: e = " + e);
                    }
                }
            }
        }
    }


    public boolean isBadgeEnabled(NotificationChannel nc) {
        return nc.canShowBadge();
    }

    public boolean isBannerEnabled(NotificationChannel nc) {
        // Levels above 3 (IMPORTANCE_DEFAULT), that is HIGH and MAX, count as banner-enabled.
        return nc.getImportance() > 3;
    }

    public boolean isLockscreenVisible(NotificationChannel nc) {
        // Every visibility other than VISIBILITY_SECRET, including PRIVATE and the no-override
        // value, counts as visible.
        int visibility = nc.getLockscreenVisibility();
        Log.i("os_noti_center_rule", "getChannelNotiLock: visibility = " + visibility);
        return !(visibility == Notification.VISIBILITY_SECRET);
    }

    public boolean isMuted(NotificationChannel nc) {
        // MIN, LOW and NONE are below DEFAULT, so a switched-off channel also reads as muted.
        return nc.getImportance() < NotificationManager.IMPORTANCE_DEFAULT;
    }

    public boolean isRingEnabled(NotificationChannel nc) {
        Uri uri=nc.getSound();
        Log.i("os_noti_center_rule", "getChannelNotiRing: uri = " + uri);
        return uri != null;
    }

    public boolean isSwitchOn(NotificationChannel nc) {
        return nc.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public boolean isVibrateEnabled(NotificationChannel nc) {
        return nc.shouldVibrate();
    }


    public void applyStoredRules(INotificationManager nm, Context context, StatusBarNotification sbn, NotificationChannel channel) {
        String pkg = sbn.getPackageName();
        String pkgChannelId = pkg + "##" + channel.getId();
        // The row key is "pkg##channelId", without the trailing "##" used for user-edit keys. A
        // null cursor means there is nothing to apply.
        Cursor chCursor = NotiDbHelper.getInstance(context).query(null, "pkg_chid=?", new String[]{pkgChannelId});
        if (chCursor == null) {
            Log.w("os_noti_center_rule", "setPrivoVan: db no data, for = " + pkgChannelId);
            return;
        }

        Log.d("os_noti_center_rule", "setPrivoVan: chCursor = " + chCursor + ", count --= " + chCursor.getCount() + ", pkgAndCh = " + pkgChannelId + ", cloum = " + chCursor.getColumnCount());
        try {
            while (chCursor.moveToNext()) {
                Log.d("os_noti_center_rule", "setPrivoVan: chCursor = " + chCursor);
                int col1 = chCursor.getColumnIndex("pkg_chid");
                int col2 = chCursor.getColumnIndex("orgin");
                int col3 = chCursor.getColumnIndex("remote");
                Log.i("os_noti_center_rule", "setPrivoVan: col1 = " + col1 + ", col2 = " + col2 + ", clol3 = " + col3);

                String dbPkgCh = chCursor.getString(col1);
                String dbOrigin = chCursor.getString(col2);
                String dbRemote = chCursor.getString(col3);
                Log.i("os_noti_center_rule", "setPrivoVan: dbPkgCh == " + dbPkgCh + ", dbOrigin = " + dbOrigin + ", dbRemote = " + dbRemote);

                // On the first visit the origin column is empty, so the channel's settings are
                // captured and saved before the remote rule changes them. Later visits keep that
                // first snapshot and only re-apply the remote rule. Both checks test the same
                // dbOrigin, so exactly one of them runs per matching row.
                if (pkgChannelId.equals(dbPkgCh)) {
                    if (TextUtils.isEmpty(dbOrigin)) {
                        String originalRule = buildChannelOriginRule(channel);
                        // save origin
                        NotiDbHelper.getInstance(context).updateOriginRule(pkg + "##" + channel.getId(), originalRule);
                        executeChannelRules(nm, pkg, dbRemote, channel, sbn.getUid());
                    }

                    if (!TextUtils.isEmpty(dbOrigin)) {
                        executeChannelRules(nm, pkg, dbRemote, channel, sbn.getUid());
                    }
                }
            }
        } finally {
            // The cursor is closed even when reading a row or applying a rule throws.
            chCursor.close();
        }
    }
}
