/*
 * Names one hop of an invocation: the process it ran in and the channel it passed through. Request
 * and Publish subclasses add the API name and either the method or the publish matcher. Factory
 * methods fill the fields, and most of them stamp the current process name. That name is looked up
 * through Android's ActivityThread by reflection and cached in a shared static. Equality uses only
 * the exact class, the process and the channel name.
 */
package com.transsion.apiinvoke.invoke;

import android.annotation.SuppressLint;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Objects;

public class InvokePath implements Serializable {
    private static final long serialVersionUID = -3803708500940316736L;
    /**
     * Process-wide cache, empty until the first lookup and looked up again while it stays null or
     * empty. Being static, it is not part of serialized state.
     */
    private static transient String PROCESS_NAME = "";
    public String process;
    public String channelName;

    /**
     * Also runs for every Request and Publish, so their process is set from the cache before any
     * factory assigns fields.
     */
    public InvokePath() {
        initProcessName(this);
    }

    private InvokePath(String channel) {
        this.channelName = channel;
        initProcessName(this);
    }

    /**
     * Keeps the given process without any lookup.
     */
    private InvokePath(String process, String channel) {
        this.process = process;
        this.channelName = channel;
    }


    public static InvokePath create(String channelName) {
        return new InvokePath(channelName);
    }

    /**
     * The Publish constructor has already stamped the current process; the given process then
     * replaces it.
     */
    public static InvokePath createPublish(String process, String channelName, String apiName, String matcher) {
        final InvokePath.Publish publish = new InvokePath.Publish();
        publish.process = process;
        publish.channelName = channelName;
        publish.apiName = apiName;
        publish.matcher = matcher;
        return publish;
    }


    public static InvokePath createPublish(String channelName, String apiName, String matcher) {
        final InvokePath.Publish publish = new InvokePath.Publish();
        initProcessName(publish);
        publish.channelName = channelName;
        publish.apiName = apiName;
        publish.matcher = matcher;
        return publish;
    }

    public static InvokePath createRequest(String channelName, String apiName, String method) {
        final InvokePath.Request request = new InvokePath.Request();
        initProcessName(request);
        request.channelName = channelName;
        request.apiName = apiName;
        request.method = method;
        return request;
    }

    /**
     * Reflects into android.app.ActivityThread.currentProcessName. Any Throwable is printed and a
     * non-String result is ignored, so the caller gets null in those cases.
     */
    private static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> declaredClass = Class.forName("android.app.ActivityThread", false, InvokePath.class.getClassLoader());
            @SuppressLint("DiscouragedPrivateApi")
            Method declaredMethod = declaredClass.getDeclaredMethod("currentProcessName", new Class[0]);
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(null);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
            ApiInvokeLog.logInfo("Config", "getCurrentProcessNameByActivityThread processName =" + processName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * Lookup and assignment run under the class lock, so concurrent first calls share one cached
     * name. A null result is stored and the lookup is retried on the next call.
     */
    private static void initProcessName(InvokePath path) {
        synchronized (InvokePath.class) {
            if (PROCESS_NAME == null || "".equals(PROCESS_NAME)) {
                PROCESS_NAME = getCurrentProcessNameByActivityThread();
            }
            path.process = PROCESS_NAME;
        }
    }

    public String channelName() {
        return channelName;
    }

    /**
     * apiName, method and matcher are ignored. Two Request paths with the same process and channel
     * but different methods are equal, while a Request and a Publish with the same values are not.
     * hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final InvokePath that = (InvokePath) object;
        return Objects.equals(process, that.process) && Objects.equals(channelName, that.channelName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(process, channelName);
    }

    public String process() {
        return process;
    }

    @Override
    public String toString() {
        return "InvokePath{" +
                "channelName='" + channelName + '\'' +
                ", process='" + process + '\'' +
                '}';
    }

    public static class Request extends InvokePath {
        private static final long serialVersionUID = 1957684268421834390L;
        public String apiName;
        public String method;

        @Override
        public String toString() {
            return "RequestPath{" +
                    "process='" + process + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", apiName='" + apiName + '\'' +
                    ", method='" + method + '\'' +
                    '}';
        }
    }

    public static class Publish extends InvokePath {
        private static final long serialVersionUID = -5511928676282247128L;
        public String apiName;
        public String matcher;

        @Override
        public String toString() {
            return "Publish{" +
                    "process='" + process + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", matcher='" + matcher + '\'' +
                    ", apiName='" + apiName + '\'' +
                    '}';
        }
    }
}
