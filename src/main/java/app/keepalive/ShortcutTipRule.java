/*
 * Offers the user a launcher shortcut to a component of the target package. parseRule reads the
 * entry name, title, component and icon URL from extras, and starts a background download when the
 * icon is not already in files/hola_res. isSkippable shows a confirmation tip while in range, not
 * done, in tip mode, with the icon present, after 3 hours and below the tip maximum. Confirming
 * requests a pinned shortcut through IShortcutService by reflection, with a broadcast to
 * ShortcutReceiver carrying the command id. done and showedTipTime persist through a Bundle, and
 * onAddSuccess sets done.
 */
package app.keepalive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IShortcutService;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;

import com.obdaza.hola.R;
import com.obdaza.hola.ShortcutReceiver;

import app.guard.CommandManager;
import app.guard.HolaCommand;
import app.guard.PackageContext;
import app.device.info.BackgroundExecutor;
import app.athena.AthenaDelegator;

import jobs.BuildInfo;

import app.dialog.TipActionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/***
 * 创建桌面快捷方式
 */

public class ShortcutTipRule extends HolaCommand {
    /**
     * Subdirectory of getFilesDir used both to store downloads and to look up the icon.
     */
    public static String resDir = "/hola_res/";
    private String shortcutType;
    private int showedTipTime;
    private int maxShowTipTime;
    private boolean showTip;
    private boolean done;
    private String className;
    private String iconUrl;
    private String shortcutTitle;
    private File iconFile;
    /**
     * Not saved, so it counts retries for this instance only. With maxDownloadRetries at 3, an
     * icon gets at most 4 attempts, each resubmitted right after the previous failure.
     */
    private int downloadRetryTime;
    public static int maxDownloadRetries = 3;
    final Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            File filesDir = context.getFilesDir();
            File resFile = new File(filesDir, resDir);
            try {
                downloadFile(iconUrl, getIconFileName(), resFile.getPath());
                // On success, iconFile is set by looking the file up by name, which opens the icon
                // check in isSkippable.
                iconFile = findDownloadedIcon();
                Log.i("TPMS", "DownLoadFromUrl success!");
            } catch (IOException e) {
                Log.i("TPMS", " Download failed " + e.getMessage());
                if (downloadRetryTime < maxDownloadRetries) {
                    ++downloadRetryTime;
                    BackgroundExecutor.execute(downloadTask);
                }
            }
        }
    };

    public ShortcutTipRule(CommandManager host, JSONObject rule) {
        super(host, rule);
        parseRule();
    }

    /**
     * Called only from cancel or dismiss once the tip count reaches its maximum.
     */
    private void scheduleShowTip() {
        setState(0);
    }

    /**
     * Reads the whole response into memory and then writes it to savePath/fileName, replacing any
     * existing file. Connect and read each time out after 10 seconds, and the connection is closed
     * in finally even when a step throws.
     */
    public static void downloadFile(String fileUrl, String fileName, String savePath) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setReadTimeout(10 * 1000);
        try (InputStream inputStream = urlConnection.getInputStream()) {
            byte[] getData = readAllBytes(inputStream);

            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                // mkdir creates only the last directory, so the parent path must already exist.
                saveDir.mkdir();
            }

            File file = new File(saveDir + File.separator + fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(getData);
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Returns the text after the last '/': "a/b/icon.png" gives "icon.png". A URL with no '/'
     * gives lastIndexOf -1, so the whole string is returned.
     */
    private String getIconFileName() {
        int start = iconUrl.lastIndexOf('/');
        return iconUrl.substring(start + 1);
    }

    /**
     * Returns the first file in the resource directory whose name equals the URL's last segment,
     * or null when the directory or file is absent.
     */
    private File findDownloadedIcon() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, resDir);
        if (file.exists()) {
            for (File f : file.listFiles()) {
                if (f.getName().equals(getIconFileName())) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The input stream is left for the caller to
     * close.
     */
    public static byte[] readAllBytes(InputStream is) throws IOException {
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count;
        while ((count = is.read(bytes)) != -1)
            baos.write(bytes, 0, count);
        baos.close();
        return baos.toByteArray();
    }

    private boolean createShortcut(IShortcutService service) {
        final String pkg = getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, className);
        intent.setAction("android.intent.action.VIEW");
        // The shortcut id is the command id, and the icon is decoded from iconFile, which
        // isSkippable ensures is non-null before the tip can lead here.
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(new PackageContext(context, pkg), getId())
                .setIcon(Icon.createWithBitmap(BitmapFactory.decodeFile(iconFile.getPath())))
                .setShortLabel(shortcutTitle)
                .setIntent(intent)
                .build();
        // The request code is derived from the command id, so each command gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its "id" extra with this command's id.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context,
                        getId().hashCode(),
                        new Intent(context, ShortcutReceiver.class).putExtra("id", getId()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean result = false;
        try {
            // Above SDK 30, any call that does not throw counts as success. At 30 or below, the
            // invoked method's boolean is returned. A lookup or invoke failure gives false on
            // either path.
            if (Build.VERSION.SDK_INT > 30) {
                try {
                    Method setupShortcut = service.getClass().getMethod("requestPinShortcut",
                            String.class, ShortcutInfo.class, IntentSender.class, int.class);
                    setupShortcut.invoke(service, pkg, shortcutInfo, pendingIntent.getIntentSender(), 0);
                    return true;
                } catch (Exception e) {
                    Log.e("TPMS", "ShortcutCommand realExecCommand: e = " + e);
                    e.printStackTrace();
                    return false;
                }
            } else {
                Method setupShortcut = service.getClass().getMethod("requestPinShortcut",
                        String.class, ShortcutInfo.class, IntentSender.class, int.class);
                result = (boolean) setupShortcut.invoke(service, pkg, shortcutInfo, pendingIntent.getIntentSender(), 0);
            }
        } catch (Exception e) {
            Log.d("TPMS", "ShortcutCommand realExecCommand: e = " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Nothing is set when "name" is absent. A name other than the two shortcut kinds leaves
     * showTip false, so isSkippable never shows the tip.
     */
    private void parseRule() {
        if (extras.containsKey("name")) {
            shortcutType = (String) this.extras.get("name");
            if ("create_shortcut_show_tip".equals(shortcutType)) {
                showTip = true;
            } else if ("create_shortcut".equals(shortcutType)) {
                showTip = false;
            }
            if (this.extras.containsKey("max_showtips_time")) {
                // Must hold an Integer, which is unboxed by the cast.
                maxShowTipTime = (int) this.extras.get("max_showtips_time");
            } else {
                maxShowTipTime = 0;
            }
            if (this.extras.containsKey("cmpName")) {
                className = (String) this.extras.get("cmpName");
            } else {
                className = "";
            }
            if (this.extras.containsKey("shortcut_title")) {
                shortcutTitle = (String) this.extras.get("shortcut_title");
            } else {
                shortcutTitle = "";
            }
            if (this.extras.containsKey("shortcut_icon")) {
                iconUrl = (String) this.extras.get("shortcut_icon");
                // The icon is looked up at parse time, and a download starts only when it is not
                // already on disk.
                iconFile = findDownloadedIcon();
                if (iconFile == null) {
                    BackgroundExecutor.execute(downloadTask);
                }
            } else {
                iconUrl = "";
            }
        }
    }

    private void showShortcutTip() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
            CharSequence appLabel = appInfo.loadLabel(pm);
            String msg = context.getString(R.string.desktop_function_shortcut, appLabel);
            TipActionCallback callback = new TipActionCallback() {
                @Override
                public void onConfirm() {
                    IShortcutService shortcutService = IShortcutService.Stub.asInterface(ServiceManager.getService(Context.SHORTCUT_SERVICE));
                    // The result is ignored here; done is set only by onAddSuccess.
                    createShortcut(shortcutService);
                }

                @Override
                public void onCancel() {
                    // For example, with a maximum of 1, the first tip makes the count 1, and
                    // cancelling calls scheduleShowTip.
                    if (showedTipTime >= maxShowTipTime) {
                        scheduleShowTip();
                    }
                }

                @Override
                public void onDismiss() {
                    if (showedTipTime >= maxShowTipTime) {
                        scheduleShowTip();
                    }
                }
            };
            // The count is raised and saved before the dialog appears, so it holds even if the
            // dialog is never answered.
            ++showedTipTime;
            saveToFile();
            showDialog("", msg, shortcutType, getPackageName(), callback);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TPMS", "name not found", e);
        }
    }

    @Override
    public void onActivated() {
        super.onActivated();
        if (null != iconFile) {
            // The downloaded icon is deleted once the command is activated.
            iconFile.delete();
        }
    }

    @Override
    public void onStateRestored(Bundle savedState) {
        super.onStateRestored(savedState);
        // Missing keys fall back to false and 0.
        done = savedState.getBoolean("mDone", false);
        showedTipTime = savedState.getInt("mShowedTipTime", 0);
    }

    @Override
    public void onSaving(Bundle outState) {
        super.onSaving(outState);
        outState.putBoolean("mDone", done);
        outState.putInt("mShowedTipTime", showedTipTime);
    }

    @Override
    public boolean isSkippable() {
        // 3 hours
        if (isInTimeRange() && !done && showTip && !isShownToday() && null != iconFile
                && isDurationExpired(10800000L) && showedTipTime < maxShowTipTime) {
            // The tip is only shown here; the base result is returned either way. For example,
            // with maxShowTipTime 2 and showedTipTime 2, no tip is shown.
            showShortcutTip();
        }
        return super.isSkippable();
    }

    public void onAddSuccess() {
        Log.i("TPMS", "onAddSuccess " + className);
        AthenaDelegator.getInstance(context).trackHolaExecuted(getId(), 1, "", shortcutType,
                getCommandVersion(), BuildInfo.ChannelConfig.channel, "2.13");
        // Setting done stops isSkippable from showing any further tips.
        done = true;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    /**
     * Reset has no effect on this command.
     */
    @Override
    public void onReset() {

    }

    @Override
    public void dump(PrintWriter writer) {
        // Prints the saved state plus the current icon file and the retry count.
        writer.println("mDone= " + done);
        writer.println("mShowedTipTime= " + showedTipTime);
        writer.println("mIconFile= " + iconFile);
        writer.println("mDownloadRetryTime= " + downloadRetryTime);
    }
}
