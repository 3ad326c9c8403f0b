package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.util.Base64OutputStream;

import com.google.firebase.e_2;

import compat.ProcessCheck;

import components.Component;
import components.ComponentContainer;
import components.Dependency;
import components.Qualified;

import heartbeat.HeartBeatResult;
import heartbeat.HeartBeatTaskProvider;
import heartbeat.UserAgentPublisher;

import inject.Provider;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.version.SdkInfoProvider;

import qualifiers.Background;

import tasks.Task;
import tasks.Tasks;

/**
 * Collects heartbeat records through a b_2 store and, on request, returns them as a
 * gzip-compressed, Base64-encoded JSON payload.
 */
public class a_2 implements HeartBeatTaskProvider, HeartBeatInfo {
    private final Provider<b_2> a;
    private final Set<UserAgentPublisher> d;
    private final Executor e;
    private final Provider<SdkInfoProvider> c;
    private final Context b;

    private static a_2 h(Qualified qualified, ComponentContainer componentContainer) {
        return new a_2(componentContainer.get(Context.class), componentContainer.get(e_2.class).n(), componentContainer.getSet(UserAgentPublisher.class), componentContainer.getProvider(SdkInfoProvider.class), (Executor) componentContainer.getQualified(qualified));
    }

    /**
     * The store is read with c() before b() is called on it. Holding the instance lock keeps k()
     * and b(String) from touching the store between those two calls.
     */
    private String i() throws Exception {
        synchronized (this) {
            b_2 heartBeatStore = this.a.get();
            List<HeartBeatResult> results = heartBeatStore.c();
            heartBeatStore.b();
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
        Qualified qualified = Qualified.of(Background.class, Executor.class);
        return Component.builder(a_2.class, HeartBeatTaskProvider.class, HeartBeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.required(e_2.class)).add(Dependency.setOf(UserAgentPublisher.class)).add(Dependency.providerOf(SdkInfoProvider.class)).add(Dependency.requiredQualified(qualified)).factory(componentContainer -> h(qualified, componentContainer)).build();
    }

    private static b_2 j(Context context, String key) {
        return new b_2(context, key);
    }

    private Void k() throws Exception {
        synchronized (this) {
            this.a.get().k(System.currentTimeMillis(), this.c.get().getInfo());
            return null;
        }
    }

    @Override // heartbeat.HeartBeatTaskProvider
    public Task<String> a() {
        // When ProcessCheck.isReady is false, the task completes with an empty string and the
        // store is not read. Otherwise the work runs on the injected executor.
        return !ProcessCheck.isReady(this.b) ? Tasks.forResult("") : Tasks.call(this.e, () -> i());
    }

    private a_2(Context context, String key, Set<UserAgentPublisher> set, Provider<SdkInfoProvider> provider, Executor executor) {
        // Each get() on this provider builds a new b_2 from the context and key. Nothing is built
        // during construction.
        this(() -> j(context, key), set, executor, provider, context);
    }

    a_2(Provider<b_2> provider, Set<UserAgentPublisher> set, Executor executor, Provider<SdkInfoProvider> provider2, Context context) {
        this.a = provider;
        this.d = set;
        this.e = executor;
        this.c = provider2;
        this.b = context;
    }

    @Override // com.google.firebase.heartbeatinfo.HeartBeatInfo
    public synchronized HeartBeatInfo.HeartBeat b(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        b_2 heartBeatStore = this.a.get();
        if (heartBeatStore.i(currentTimeMillis)) {
            heartBeatStore.g();
            return HeartBeatInfo.HeartBeat.GLOBAL;
        }
        return HeartBeatInfo.HeartBeat.NONE;
    }

    public Task<Void> l() {
        // With no UserAgentPublisher registered, nothing is recorded and the task completes with
        // null.
        if (this.d.size() <= 0) {
            return Tasks.forResult(null);
        }
        return !ProcessCheck.isReady(this.b) ? Tasks.forResult(null) : Tasks.call(this.e, () -> k());
    }
}
