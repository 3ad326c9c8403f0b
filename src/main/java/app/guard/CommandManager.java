package app.guard;

import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.athena.AthenaDelegator;
import app.device.info.ComponentCompat;
import app.device.info.DeviceInfo;
import app.keepalive.LimitAppCommand;
import app.keepalive.NotificationTipRule;
import app.keepalive.ShortcutTipRule;
import app.store.AesCipher;
import control.KeepAliveListener;
import jobs.BuildInfo;

/**
 * Holds the hola commands: loads them from files/hola/, applies the server's updates and removals,
 * and checks them on every keep-alive tick.
 */
public class CommandManager extends AppService.ServiceModule {
    public static int sdkVersion = ComponentCompat.sdkVersion;
    private static CommandManager instance;
    private static boolean created;

    /** Cause codes of trackHolaFinished: 1 update, 2 removed by the server, 3 out of date (5, done, is HolaCommand's). */
    private static final int CAUSE_REMOVED = 2;
    private static final int CAUSE_OUT_OF_DATE = 3;

    private Context context;
    private AppService host;
    private final ArrayMap<String, HolaCommand> commands = new ArrayMap<>();

    private final KeepAliveListener tickListener = new KeepAliveListener() {
        @Override
        public void onAliveTrigger(int type, int value) {
            if (type == 2) {
                checkCommands();
            }
        }
    };

    public static CommandManager getInstance() {
        if (instance == null) {
            instance = new CommandManager();
        }
        return instance;
    }

    public static boolean isCreated() {
        return created;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void create(Context context, AppService host) {
        this.context = context;
        this.host = host;
        File[] files = new File(context.getFilesDir(), "/hola/").listFiles();
        if (files != null) {
            for (File file : files) {
                loadCommand(file);
            }
        }
        created = true;
        host.recordItem(tickListener);
    }

    @Override
    public void start() {
    }

    @Override
    public void destroy() {
        host.logItem(tickListener);
    }

    /**
     * A file holds [command, saved state]; one that cannot be read is skipped.
     */
    private void loadCommand(File file) {
        try {
            String json = AesCipher.decrypt(DeviceInfo.readFileToString(file));
            if (json == null) {
                Log.w("TPMS", "loadCommand: cannot read " + file.getName());
                return;
            }
            JSONArray array = new JSONArray(json);
            HolaCommand command = buildCommand(array.getJSONObject(0));
            command.handleCommandUpdate(array.getJSONObject(1));
            synchronized (this) {
                commands.put(command.getId(), command);
            }
            command.refresh();
        } catch (JSONException e) {
            Log.e("TPMS", "loadCommand: " + file.getName(), e);
        }
    }

    /**
     * The command's class follows the name of its first detail.
     */
    private HolaCommand buildCommand(JSONObject json) {
        JSONArray details = json.optJSONArray("commandDetail");
        JSONObject first = details != null ? details.optJSONObject(0) : null;
        String name = first != null ? first.optString("name") : "";
        if (name.startsWith("create_shortcut")) {
            return new ShortcutTipRule(this, json);
        }
        if (name.startsWith("close_notification_switch") || name.startsWith("open_notification_switch")
                || name.startsWith("send_to_notification_filter") || name.equals("hide_notifications")
                || name.equals("not_allow_notification_dots") || name.equals("hold_third_notification_access_permission")
                || name.equals("change_permanent_notification_to_normal") || name.equals("pin_notification_to_top")) {
            return new NotificationTipRule(this, json);
        }
        return new LimitAppCommand(this, json);
    }

    public synchronized JSONObject getCommandIds() {
        JSONObject ids = new JSONObject();
        for (HolaCommand command : commands.values()) {
            try {
                ids.put(command.getId(), command.getCommandVersion());
            } catch (JSONException e) {
                Log.e("TPMS", "getCommandIds", e);
            }
        }
        return ids;
    }

    /**
     * resultArr holds the new and changed commands, removeIdsArr the ids the server withdrew.
     */
    public synchronized void updateCommands(String resultArr, String removeIdsArr, String source) {
        try {
            JSONArray result = new JSONArray(resultArr == null ? "[]" : resultArr);
            for (int i = 0; i < result.length(); i++) {
                JSONObject json = result.getJSONObject(i);
                HolaCommand command = commands.get(json.optString("id"));
                if (command != null) {
                    command.update(json);
                    command.setLastUpdateTime(System.currentTimeMillis());
                    command.saveToFile();
                } else {
                    command = buildCommand(json);
                    command.setLastUpdateTime(System.currentTimeMillis());
                    commands.put(command.getId(), command);
                    command.saveToFile();
                    command.refresh();
                }
                AthenaDelegator.getInstance(context).trackHolaRequestedSimple(command.getId(), 200,
                        command.getCommandVersion(), BuildInfo.ChannelConfig.channel, source, "2.13",
                        String.valueOf(sdkVersion));
            }
            JSONArray removeIds = new JSONArray(removeIdsArr == null ? "[]" : removeIdsArr);
            for (int i = 0; i < removeIds.length(); i++) {
                HolaCommand command = commands.remove(removeIds.getString(i));
                if (command != null) {
                    command.changeState(2, CAUSE_REMOVED);
                }
            }
        } catch (JSONException e) {
            Log.e("TPMS", "updateCommands", e);
        }
        notifyCommandChanged();
    }

    /**
     * Tells readers of HolaNotificationProvider that the commands changed.
     */
    public void notifyCommandChanged() {
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.obdaza.hola.HolaNotificationProvider/commands"), null);
    }

    public synchronized HolaCommand getCommand(String id) {
        return commands.get(id);
    }

    public List<NotificationTipRule> getStartupCommands() {
        synchronized (NotificationFilter2.getInstance()) {
            return new ArrayList<>(NotificationFilter2.getInstance().getRules());
        }
    }

    /**
     * An out-of-date command is removed; a waiting one follows its time window and may show its tip.
     */
    private void checkCommands() {
        List<HolaCommand> list;
        synchronized (this) {
            list = new ArrayList<>(commands.values());
        }
        for (HolaCommand command : list) {
            if (!command.isValid()) {
                synchronized (this) {
                    commands.remove(command.getId());
                }
                command.changeState(2, CAUSE_OUT_OF_DATE);
            } else if (command.getState() == 1) {
                command.refreshTimeWindow();
                command.isSkippable();
            }
        }
    }

    public synchronized void dump(PrintWriter pw) {
        pw.println("hola commands: " + commands.size() + ", sdkVersion=" + sdkVersion);
        for (HolaCommand command : commands.values()) {
            pw.println(command.getId() + " pkg=" + command.getPackageName() + " state=" + command.getState()
                    + " version=" + command.getCommandVersion());
            command.dump(pw);
        }
    }
}
