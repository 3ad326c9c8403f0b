// Stand-in for the vendor analytics SDK's tracker com.transsion.ga.f_2 (obfuscated names as the
// callers use them; the SDK is not available off the device). It keeps every event it is given in
// memory (see events()) and logs it; nothing goes over the network. B(false) stops recording.
package com.transsion.ga;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.data.TrackData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f_2 {
    /** One recorded event. */
    public static final class Event {
        public final String name;
        public final long tid;
        public final Bundle data;

        Event(String name, long tid, Bundle data) {
            this.name = name;
            this.tid = tid;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + "(" + tid + ") " + data;
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Integer, String> CHANNELS = new HashMap<>();
    private static volatile boolean enabled = true;
    private static volatile boolean debug;
    private static volatile long maxCacheBytes;
    private static volatile int uploadMode;
    private static volatile List<Integer> features = new ArrayList<>();

    private final int appId;

    private f_2(int appId) {
        this.appId = appId;
    }

    /** The events recorded so far (a copy). */
    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void clearEvents() {
        EVENTS.clear();
    }

    static void record(String name, long tid, Bundle data) {
        if (!enabled) {
            Log.d("Analytics", "disabled, dropped " + name);
            return;
        }
        Event event = new Event(name, tid, data);
        EVENTS.add(event);
        Log.i("Analytics", "track " + event);
    }

    /** Turns recording on or off. */
    public static void B(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Registers a channel (tracker id) of the app. */
    public static void N(Context context, String channel, int appId, boolean debugMode, boolean main) {
        CHANNELS.put(appId, channel);
        debug = debugMode;
    }

    public static void M(Context context, String channel, int appId, boolean debugMode) {
        CHANNELS.put(appId, channel);
    }

    public static void a0(boolean value) {
        debug = value;
    }

    /** Starts the SDK. */
    public static void z() {
        Log.i("Analytics", "started, channels " + CHANNELS);
    }

    /** The tracker of one id. */
    public static f_2 H(int appId) {
        return new f_2(appId);
    }

    /** Whether the SDK reports the switch of this id on. */
    public static boolean T(int id) {
        return true;
    }

    public static void X(boolean value) {
        debug = value;
    }

    public static void Y(ArrayList<Integer> list) {
        features = list;
    }

    public static void b0(int mode) {
        uploadMode = mode;
    }

    public static void Z(long bytes) {
        maxCacheBytes = bytes;
    }

    /** Tracks an event. */
    public void d0(String event, TrackData data, long tid) {
        record(event, tid, data == null ? new Bundle() : data.getBundle());
    }

    /** Tracks an event right away. */
    public void e0(String event, TrackData data, long tid) {
        record(event, tid, data == null ? new Bundle() : data.getBundle());
    }
}
