package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;

import heartbeat.HeartBeatTaskProvider;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.version.SdkInfoProvider;

/**
 * Collects heartbeat records through a HeartBeatInfoStorage and, on request, returns them as a
 * gzip-compressed, Base64-encoded JSON payload.
 */
public class a_2 implements HeartBeatTaskProvider, HeartBeatInfo {
    private final Provider<HeartBeatInfoStorage> a;
    private final Set<HeartBeatConsumer> d;
    private final Executor e;
    private final Provider<SdkInfoProvider> c;
    private final Context b;

    private static a_2 h(Qualified qualified, ComponentContainer componentContainer) {
        return new a_2(componentContainer.get(Context.class), componentContainer.get(FirebaseApp.class).getPersistenceKey(), componentContainer.setOf(HeartBeatConsumer.class), componentContainer.getProvider(SdkInfoProvider.class), (Executor) componentContainer.get(qualified));
    }

    /**
     * The store is read with getAllHeartBeats() before deleteAllHeartBeats() is called on it.
     * Holding the instance lock keeps k() and getHeartBeatCode(String) from touching the store between those two calls.
     */
    private String i() throws Exception {
        synchronized (this) {
            HeartBeatInfoStorage heartBeatStore = this.a.get();
            List<HeartBeatResult> results = heartBeatStore.getAllHeartBeats();
            heartBeatStore.deleteAllHeartBeats();
            JSONArray jSONArray = new JSONArray();
            // Each result becomes {"agent": ..., "dates": [...]}. An empty result list still
            // produces {"heartbeats":[],"version":"2"}.
            for (int i = 0; i < results.size(); i++) {
                HeartBeatResult heartBeatResult = results.get(i);
                JSONObject entry = new JSONObject();
                entry.put("agent", heartBeatResult.getUserAgent());
                entry.put("dates", new JSONArray(heartBeatResult.getUsedDates()));
                jSONArray.put(entry);
            }
            JSONObject root = new JSONObject();
            root.put("heartbeats", jSONArray);
            root.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Gzip the JSON and encode it as URL-safe Base64 without padding or line wraps
            Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
            try {
                // The gzip stream is closed first so its trailer reaches the Base64 stream.
                // Closing the Base64 stream afterwards flushes the last partial group. Reading the
                // buffer before both closes would give a truncated string.
                try (OutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    gZIPOutputStream.write(root.toString().getBytes("UTF-8"));
                }
            } catch (Throwable error) {
                try {
                    base64OutputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            base64OutputStream.close();
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    /**
     * Registers one instance under both interfaces. The executor it receives is the one qualified
     * with Background.
     */
    public static Component<a_2> g() {
        Qualified qualified = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(a_2.class, HeartBeatTaskProvider.class, HeartBeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.requiredProvider(SdkInfoProvider.class)).add(Dependency.required(qualified)).factory(componentContainer -> h(qualified, componentContainer)).build();
    }

    private static HeartBeatInfoStorage j(Context context, String key) {
        return new HeartBeatInfoStorage(context, key);
    }

    private Void k() throws Exception {
        synchronized (this) {
            this.a.get().storeHeartBeat(System.currentTimeMillis(), this.c.get().getUserAgent());
            return null;
        }
    }

    @Override // heartbeat.HeartBeatTaskProvider
    public Task<String> getUserAgentTask() {
        // When UserManagerCompat.isUserUnlocked is false, the task completes with an empty string and the
        // store is not read. Otherwise the work runs on the injected executor.
        return !UserManagerCompat.isUserUnlocked(this.b) ? Tasks.forResult("") : Tasks.call(this.e, () -> i());
    }

    private a_2(Context context, String key, Set<HeartBeatConsumer> set, Provider<SdkInfoProvider> provider, Executor executor) {
        // Each get() on this provider builds a new HeartBeatInfoStorage from the context and key. Nothing is built
        // during construction.
        this(() -> j(context, key), set, executor, provider, context);
    }

    a_2(Provider<HeartBeatInfoStorage> provider, Set<HeartBeatConsumer> set, Executor executor, Provider<SdkInfoProvider> provider2, Context context) {
        this.a = provider;
        this.d = set;
        this.e = executor;
        this.c = provider2;
        this.b = context;
    }

    @Override // com.google.firebase.heartbeatinfo.HeartBeatInfo
    public synchronized HeartBeatInfo.HeartBeat getHeartBeatCode(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatInfoStorage heartBeatStore = this.a.get();
        if (heartBeatStore.shouldSendGlobalHeartBeat(currentTimeMillis)) {
            heartBeatStore.postHeartBeatCleanUp();
            return HeartBeatInfo.HeartBeat.GLOBAL;
        }
        return HeartBeatInfo.HeartBeat.NONE;
    }

    public Task<Void> l() {
        // With no HeartBeatConsumer registered, nothing is recorded and the task completes with
        // null.
        if (this.d.size() <= 0) {
            return Tasks.forResult(null);
        }
        return !UserManagerCompat.isUserUnlocked(this.b) ? Tasks.forResult(null) : Tasks.call(this.e, () -> k());
    }
}
