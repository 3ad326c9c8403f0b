package app.athena;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import jobs.Obdaza;
import app.event.BaseEvent;
import app.event.CommandEvent;
import app.event.KeyguardOnScreenEvent;
import app.event.NotificationPostEvent;
import app.event.NotificationStateEvent;
import app.event.NotificationStatusEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one event per key with a running count, stored as a JSON array in files/eventStats/stats.
 * Saves are batched through one delayed task on the io handler.
 */
public class StatsManager {

    public static volatile StatsManager instance;
    private Map<String, BaseEvent> stats;
    private Context context;
    private Runnable saveTask = this::onSaveTick;

    private StatsManager(Context context) {
        this.context = context;
        stats = new ArrayMap<>();
        load();
    }

    public static StatsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StatsManager.class) {
                if (instance == null) {
                    // Stores the application context so the singleton holds no shorter-lived
                    // context.
                    instance = new StatsManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void onSaveTick() {
        save();
    }

    private void saveOnHandler() {
        save();
    }

    /**
     * Runs only from the constructor, so the map starts from the last saved state. A missing
     * directory or file leaves it empty.
     */
    private void load() {
        //read file
        synchronized (this) {
            File dataPath = context.getFilesDir();
            File statsDir = new File(dataPath, "eventStats");
            if (statsDir.exists()) {
                File file = new File(statsDir, "stats");
                if (!file.exists()) return;
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String readed = "";
                    String tmp = reader.readLine();
                    while (tmp != null) {
                        readed += tmp;
                        tmp = reader.readLine();
                    }
                    String json = readed.toString();
                    if (json == null) return;
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Per-entry catch: a malformed entry is logged and skipped while the rest
                        // still load. An unknown type gets null from createStat and is dropped.
                        try {
                            int type = jsonObject.getInt("type");
                            BaseEvent stat = createStat(type);
                            if (stat != null) {
                                stat.fromJson(jsonObject);
                                stats.put(stat.getKey(), stat);
                            }
                        } catch (JSONException e) {
                            Log.e("TPMS", "JSONException happend " + e.getMessage());
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e("TPMS", "read: file not filed, file = " + file);
                } catch (IOException e) {
                    Log.e("TPMS", "read: read filed, file = " + file);
                } catch (JSONException e) {
                    Log.e("TPMS", "read JSONException: read filed, file = " + file);
                }
            }
        }
    }

    private void save() {
        Handler handler = ThreadUtils.getIoHandler();
        //call on IO Thread
        if (handler.getLooper() != Looper.myLooper()) {
            handler.post(this::saveOnHandler);
            return;
        }
        synchronized (this) {
            Set<String> keys = stats.keySet();
            JSONArray jsonArray = new JSONArray();
            for (String key : keys) {
                jsonArray.put(stats.get(key).toJson());
            }
            File dataPath = context.getFilesDir();
            File statsDir = new File(dataPath, "eventStats");
            if (!statsDir.exists()) {
                statsDir.mkdir();
            }
            File file = new File(statsDir, "stats");
            String input = jsonArray.toString();
            // FileWriter truncates, so each save replaces the whole file with the current map.
            // After flush clears the map, the file holds an empty array.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));) {
                bufferedWriter.append(input);
            } catch (IOException e) {
                Log.e("TPMS", "FileEncryptIO: Json save filed! name = " + file + ",input = " + input);
                if (Obdaza.DEBUG) {
                    Log.d("TPMS", "Exception here", e);
                }
            }
        }
    }

    public void record(BaseEvent stat) {
        synchronized (this) {
            // A repeated key only bumps the stored event's count and drops the passed instance. A
            // new key starts at 1, whatever count it carried.
            if (stats.containsKey(stat.getKey())) {
                BaseEvent stat2 = stats.get(stat.getKey());
                stat2.setCount(stat2.getCount() + 1);
            } else {
                stat.setCount(1);
                stats.put(stat.getKey(), stat);
            }
        }
        // The first event schedules one save 60000 ms (one minute) later. Events added before it
        // runs are covered by that same save.
        if (!ThreadUtils.getIoHandler().hasCallbacks(saveTask)) {
            ThreadUtils.getIoHandler().postDelayed(saveTask, 1 * 60 * 1000);
        }
    }

    /**
     * Type codes are single bits: 1, 2, 4, 8 and 32. Any other code, including 16, returns null.
     */
    public BaseEvent createStat(int type) {
        switch (type) {
            case 1:
                return new NotificationStateEvent();
            case 2:
                return new CommandEvent();
            case 4:
                return new NotificationStatusEvent();
            case 8:
                return new NotificationPostEvent();
            case 32:
                return new KeyguardOnScreenEvent();
        }
        return null;
    }

    public void flush() {
        synchronized (this) {
            Set<String> keys = stats.keySet();
            // Every held event is reported, and then the map is cleared. The scheduled save then
            // persists the empty map, so a reload won't report the same events again.
            for (String key : keys) {
                BaseEvent stat = stats.get(key);
                stat.report(context);
            }
            stats.clear();
            if (!ThreadUtils.getIoHandler().hasCallbacks(saveTask)) {
                ThreadUtils.getIoHandler().postDelayed(saveTask, 1 * 60 * 1000);
            }
        }
    }


}
