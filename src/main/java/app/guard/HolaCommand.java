package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.obdaza.hola.widget.DialogActivity;
import com.obdaza.hola.widget.DialogContent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;
import app.store.AesCipher;
import jobs.BuildInfo;
import jobs.Obdaza;
import app.dialog.TipActionCallback;

/** Abstract class for hola command
 *
 */
public abstract class HolaCommand {
    private String id;
    private String packageName;
    private String commandKey;
    private int commandType;
    private int electricity;
    private int memoryMin;
    private int clientExeScale;
    private String clientExeStartTime;
    private String clientExeEndTime;
    private int mustRemindNum;
    private int commandVersion;
    private long effectiveEndDate;
    private long serverTime;
    private long sortTime;
    public long lastDialogShowTime = 0;
    public Context context;
    public Map<String, Object> extras = new ArrayMap<String, Object>();
    public List<Map<String, Object>> commandDetails = new ArrayList<Map<String, Object>>();
    public CommandManager manager;
    private long lastUpdateTime;

    /* saved */
    private int state;
    private boolean enabled;

    private BroadcastReceiver dialogReceiver;

    public static long lastDialogTime;

    JSONObject commandJson;

    /** copies the keys and values of a json object into a map */
    private Map<String, Object> parseJsonToMap(JSONObject jsonobj) {
        Map<String, Object> map = new ArrayMap<String, Object>();
        if (jsonobj == null) {
            return map;
        }
        Iterator<String> keys = jsonobj.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                map.put(key, jsonobj.get(key));
            } catch (JSONException e) {
                Log.e("TPMS", ".parseJsonObjectToMap: ", e);
            }
        }
        return map;
    }

    private void parseFields() {
        try {
            if (commandJson.has("id")) id = commandJson.getString("id");
            if (commandJson.has("appPackageName"))
                packageName = commandJson.getString("appPackageName");
            if (commandJson.has("commandKey"))
                commandKey = commandJson.getString("commandKey");
            if (commandJson.has("commandType"))
                commandType = commandJson.getInt("commandType");
            if (commandJson.has("electricity"))
                electricity = commandJson.getInt("electricity");
            if (commandJson.has("memoryMin"))
                memoryMin = commandJson.getInt("memoryMin");
            if (commandJson.has("clientExeScale"))
                clientExeScale = commandJson.getInt("clientExeScale");
            if (commandJson.has("clientExeStartTime"))
                clientExeStartTime = commandJson.getString("clientExeStartTime");
            if (commandJson.has("clientExeEndTime"))
                clientExeEndTime = commandJson.getString("clientExeEndTime");
            if (commandJson.has("mustRemindNum"))
                mustRemindNum = commandJson.getInt("mustRemindNum");
            if (commandJson.has("commandVersion"))
                commandVersion = commandJson.getInt("commandVersion");
            if (commandJson.has("effectiveEndDate"))
                effectiveEndDate = commandJson.getLong("effectiveEndDate");
            if (commandJson.has("serverTime"))
                serverTime = commandJson.getLong("serverTime");
            if (commandJson.has("sortTime"))
                sortTime = commandJson.getLong("sortTime");
            extras.clear();
            commandDetails.clear();
            Map<String, Object> map;
            if (commandJson.has("commandDetail")) {
                JSONArray array = commandJson.getJSONArray("commandDetail");
                for (int i = 0; i < array.length(); i++) {
                    map = parseJsonToMap(array.getJSONObject(i));
                    if (i == 0) {
                        extras.putAll(map);
                    }
                    commandDetails.add(map);
                }
            }
        } catch (JSONException e) {
            Log.i("TPMS", "exception here", e);
        }
    }

    public HolaCommand(CommandManager manager, JSONObject json) {
        this.manager = manager;
        context = manager.getContext();
        commandJson = json;
        parseFields();
        state = 1;
        enabled = isInTimeRange();
    }

    public boolean isSkippable() {
        return false;
    }

    @Deprecated
    public void onReset() {
    }

    private boolean isAppInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        Log.d("TPMS", "checkAppInstalled: pkg = " + packageName + ", install = " + installed);
        return installed;
    }

    public final void handleCommandUpdate(JSONObject json) {
        Iterator<String> keys = json.keys();
        Bundle b = new Bundle();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            Object o;
            try {
                o = (Object) json.get(key);
            } catch (JSONException e) {
                continue;
            }
            if (o instanceof Integer) {
                b.putInt(key, (Integer)o);
            } else if (o instanceof String) {
                b.putString(key, (String)o);
            } else if (o instanceof Long) {
                b.putLong(key, (Long)o);
            } else if (o instanceof Double) {
                b.putDouble(key, (Double)o);
            } else if (o instanceof Boolean) {
                b.putBoolean(key, (Boolean)o);
            }
        }

        state = b.getInt("state");

        // switch between waiting (1) and uninstalled (4) depending on the target app
        if (isAppInstalled()) {
            if (state == 4) {
                state = 1;
            }
        } else {
            if (state == 1) {
                state = 4;
            }
        }

        lastUpdateTime = b.getLong("lastUpdateTime");
        onStateRestored(b);
    }

    /** called when state restored */
    public void onStateRestored(Bundle b) {}

    public final void setLastUpdateTime(long t) { lastUpdateTime = t; }

    public final void setState(int x) {
        changeState(x, -1);
    }

    public final void changeState(int x, int cause) {
        int oldState = state;
        if (x == oldState) {
            return;
        }
        state = x;
        if (state == 0) {
            AthenaDelegator.getInstance(context).trackHolaFinished(
                    getId(),
                    getCommandVersion(),
                    5,
                    BuildInfo.ChannelConfig.channel,
                    "2.13");
        } else if (state == 2) {
            if (oldState != 0) {
                AthenaDelegator.getInstance(context).trackHolaFinished(
                        getId(),
                        getCommandVersion(),
                        cause,
                        BuildInfo.ChannelConfig.channel,
                        "2.13");
            }
            onActivated();
        }
        saveToFile();
    }

    public final String getId() { return id; }

    public final int getCommandVersion() {
        return commandVersion;
    }

    public final int getState() { return state; }

    public final String getPackageName() {
        return packageName;
    }

    public final int getCommandType() {
        return commandType;
    }

    public final int getElectricity() {
        return electricity;
    }

    public final int getMemoryMin() {
        return memoryMin;
    }

    public final int getClientExeScale() {
        return clientExeScale;
    }

    public final String getClientExeStartTime() {
        return clientExeStartTime;
    }

    public final String getClientExeEndTime() {
        return clientExeEndTime;
    }

    public final long getSortTime() { return sortTime; }

    public final String getJsonString() { return commandJson.toString(); }

    public boolean isValid() {
        refreshTimeWindow();
        if (effectiveEndDate > 0 && serverTime > 0) {
            long now = System.currentTimeMillis();
            if (lastUpdateTime > now) {
                return false;
            }
            long lastOutOfDate = serverTime - lastUpdateTime;
            if (effectiveEndDate - lastOutOfDate > now) {
                return true;
            }
            Log.i("TPMS", "Out of date ,id = " + getId());
            return false;
        }
        return true;
    }

    /**
     * Check if the current time of day is within the start and end time
     *
     * @return true  yes
     * false no
     */
    public boolean isInTimeRange() {
        String timeStr = DeviceInfo.formatTimestamp("HH:mm", System.currentTimeMillis());
        if (clientExeStartTime == null || clientExeEndTime == null
                || "".equals(clientExeStartTime) || "".equals(clientExeEndTime)) {
            return true;
        } else {
            int nowTime = Integer.valueOf(timeStr.replace(":", ""));
            int start = Integer.valueOf(clientExeStartTime.replace(":", ""));
            int end = Integer.valueOf(clientExeEndTime.replace(":", ""));
            if (start <= end ? (nowTime >= start && nowTime <= end) : (nowTime >= start || nowTime <= end)) {
                return true;
            }
        }
        return false;
    }

    public final void refreshTimeWindow() {
        boolean enabled2 = isInTimeRange();
        if (enabled2 != enabled) {
            enabled = enabled2;
            if (state == 1) {
                onEnabledChanged(enabled);
            }
        }
    }

    public final boolean update(JSONObject json) {
        Log.i("TPMS", "update " + getId());
        if (state != 0) {
            AthenaDelegator.getInstance(context).trackHolaFinished(
                    getId(),
                    getCommandVersion(),
                    1,
                    BuildInfo.ChannelConfig.channel,
                    "2.13");
        }
        commandJson = json;
        parseFields();
        onUpdated();
        if (state == 1) {
            onEnabledChanged(enabled);
        }
        return false;
    }

    public abstract void onEnabledChanged(boolean enabled);

    public abstract void dump(PrintWriter pw);

    public void onUpdated() {}

    public void onSaving(Bundle b) {}

    public void onActivated() {}

    public void showDialog(
            String title,
            String buttonText,
            String id,
            String message,
            TipActionCallback callback) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("content", new DialogContent(title, message, buttonText));
        context.startActivity(intent);
        Log.d("TPMS", "start dialog Activity");
        AthenaDelegator.getInstance(context).trackDialogShow(
                getId(),
                id,
                getCommandVersion(),
                BuildInfo.ChannelConfig.channel,
                "2.13");
        if (dialogReceiver != null) {
            try {
                context.unregisterReceiver(dialogReceiver);
            } catch (Exception e) {
                Log.e("TPMS",
                        "showDialog: catch dialogReceiver unregister e = " + e);
            }
            dialogReceiver = null;
        }
        if (dialogReceiver == null) {
            dialogReceiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context,
                                       android.content.Intent intent) {
                    int type = intent.getIntExtra("button", 0);
                    Log.d("TPMS", "onReceive: button = " + type);
                    if (type == 1) {
                        AthenaDelegator.getInstance(HolaCommand.this.context).trackHolaUserChoose(
                                getId(),
                                1,
                                id,
                                commandVersion,
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                        callback.onConfirm();
                    } else if (type == 0){
                        AthenaDelegator.getInstance(HolaCommand.this.context).trackHolaUserChoose(
                                getId(),
                                2,
                                id,
                                commandVersion,
                                BuildInfo.ChannelConfig.channel,
                                "2.13");
                        callback.onCancel();
                    } else {
                        callback.onDismiss();
                    }
                    if (dialogReceiver != null) {
                        HolaCommand.this.context.unregisterReceiver(dialogReceiver);
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obdaza.dialog");
        context.registerReceiver(dialogReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
        lastDialogTime = System.currentTimeMillis();
        lastDialogShowTime = System.currentTimeMillis();
    }

    private void saveStateAsync() {
        saveToFile();
    }

    /** returns the file for this command inside dirs, or null if the id leads outside of it */
    private File commandFile(File dirs) {
        File file = new File(dirs, getId());
        try {
            String base = dirs.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("TPMS", "commandFile: ", e);
        }
        Log.w("TPMS", "commandFile: invalid id = " + getId());
        return null;
    }

    public final void saveToFile() {
        Handler h = BackgroundExecutor.getHandler();
        if (h.getLooper() != Looper.myLooper()) {
            h.post(this::saveStateAsync);
            return;
        }
        File dirs = new File(context.getFilesDir(), "/hola/");
        if (!dirs.exists()) {
            dirs.mkdir();
        }
        File fileJson = commandFile(dirs);
        if (fileJson == null) {
            return;
        }
        // state 2 is not persisted; its file is removed instead
        if (getState() != 2) {
            JSONArray array = new JSONArray();
            array.put(commandJson);
            Bundle b = new Bundle();
            b.putInt("state", getState());
            b.putLong("lastUpdateTime", lastUpdateTime);
            onSaving(b);
            Set<String> keys = b.keySet();
            JSONObject json = new JSONObject();
            Object o;
            for (String k : keys) {
                o = b.get(k);
                try {
                    json.put(k, o);
                } catch (JSONException e) {
                    Log.e("TPMS", ".writeToFile: ", e);
                }
            }
            array.put(json);
            Log.i("TPMS", getId() + " write to file ");
            String input = array.toString();
            try (BufferedWriter writer = new BufferedWriter(
                    new FileWriter(fileJson))) {
                writer.append(AesCipher.encrypt(input));
            } catch (IOException e) {
                Log.e("TPMS", "FileEncryptIO: Json save filed! name = "
                                + fileJson + ",input = " + input);
                if (Obdaza.debug) {
                    Log.d("TPMS", "Exception here", e);
                }
            }
        } else {
            deleteFile();
        }
    }

    public final boolean isDurationExpired(long duration) {
        long now = System.currentTimeMillis();
        if (now >= HolaCommand.lastDialogTime
                && now <= (HolaCommand.lastDialogTime + duration)){
            Log.d("TPMS", getId() + " not alreadShowTipPastDuration " + duration);
            return false;
        }
        return true;
    }

    public final boolean isShownToday() {
        boolean shown = false;
        Date last = new Date(lastDialogShowTime);
        Date now = new Date(System.currentTimeMillis());
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(last);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(now);

        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
        if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && day1 == day2) {
            Log.d("TPMS", getId() + " alreadShowTipToday");
            shown = true;
        }
        return shown;
    }

    public boolean deleteFile() {
        File dirs = new File(context.getFilesDir(), "/hola/");
        if (!dirs.exists()) {
            dirs.mkdir();
        }
        File fileJson = commandFile(dirs);
        if (fileJson != null && fileJson.exists() && fileJson.isFile()) {
            return fileJson.delete();
        }
        return false;
    }

    public void refresh() {
        onReset();
        if (state == 1) {
            onEnabledChanged(enabled);
        }
    }
}
