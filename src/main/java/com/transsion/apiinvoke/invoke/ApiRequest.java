/*
 * Describes one call to a named API method and carries it to whichever channel can serve it. A
 * Builder collects the target, channel, lifetime settings and typed parameters, and build wraps
 * it. The request keeps reading that same Builder afterwards, so builder fields changed later
 * still show through. invoke and invokeAsync look the channel up through ApiChannel, pass a pooled
 * InvokeChain, and bracket each call with ApiInvokeMonitor tracing, which also records a missing
 * channel. publishData instead sends data to every matching channel: local ones directly, remote
 * ones through SubscribeManager.
 */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.channel.LocalChannel;
import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.monitor.ApiInvokeMonitor;
import com.transsion.apiinvoke.subscribe.PublishRequestBean;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ApiRequest implements Serializable {
    private static final long serialVersionUID = -4375668187269167654L;

    private final RouterUri mRouterUri;
    /**
     * Holds the Builder itself rather than copies of its fields, so channel, parameters and flags
     * stay live. mRouterUri, by contrast, is fixed from apiName and apiMethod when the constructor
     * runs.
     */
    private final Builder mBuilder;

    private static TypeValuePair createParameter(Object data) {
        if (data == null) {
            return TypeValuePair.empty();
        }
        return TypeValuePair.createNoNull(data);
    }

    public static class Builder implements Serializable {

        private static final long serialVersionUID = -1297360453262066454L;
        private String apiName;
        private String packageName;
        private String channel;
        private String apiMethod;
        private boolean keepLiving = false;
        /**
         * Default lifetime when keepLiving stays false; livingTime() reports -1 instead whenever
         * keepLiving is true.
         */
        private long livingTime = 120000;

        /**
         * Cleared through clearRetryOnReConnect on the built request, which writes this same
         * Builder field.
         */
        private boolean retryOnReConnect;
        private List<TypeValuePair> parameters;

        public Builder() {

        }

        public Builder apiName(String apiName) {
            this.apiName = apiName;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder apiMethod(String method) {
            this.apiMethod = method;
            return this;
        }

        public Builder keepLiving(boolean keepLiving) {
            this.keepLiving = keepLiving;
            return this;
        }

        /**
         * set living time, it works only when {@link #keepLiving} is false
         *
         * @param livingTime
         * @return
         */
        public Builder livingTime(long livingTime) {
            this.livingTime = livingTime;
            return this;
        }

        /**
         * 如果遇到连接错误，会重新尝试连接，此处为对应请求的重连接配置
         *
         * @param retry
         * @return
         */
        public Builder retryOnReConnect(boolean retry) {
            this.retryOnReConnect = retry;
            return this;
        }

        /**
         * Null data is still stored as a parameter, but an array of length zero is dropped. For
         * example, addParameter(null) grows the list by one, while addParameter(new int[0]) leaves
         * it as it was, though the list itself is still created. createTypeMapping runs in both
         * cases.
         */
        public <T> Builder addParameter(T data) {
            TypeValuePair parameter = TypeValuePair.createTypeMapping(data);
            if (parameters == null) {
                parameters = new ArrayList<>();
            }
            Class paramType = data != null ? data.getClass() : null;
            if (paramType != null && paramType.isArray()) {
                if (Array.getLength(data) != 0) {
                    parameters.add(parameter);
                }
            } else {
                parameters.add(parameter);
            }
            return this;
        }

        /**
         * Appends to any parameters already added rather than replacing them. A null or empty
         * array changes nothing, while null elements inside the array are stored as they are.
         */
        public Builder setParameters(TypeValuePair[] parameters) {
            if (parameters == null || parameters.length == 0) return this;
            if (this.parameters == null) {
                this.parameters = new ArrayList<>();
            }
            for (TypeValuePair parameter : parameters) {
                this.parameters.add(parameter);
            }
            return this;
        }

        /**
         * The first pair is always added, even when it is null; the varargs pairs follow in order.
         */
        public <T> Builder addParameter(TypeValuePair<T> parameter, TypeValuePair<T>... parameters) {
            if (this.parameters == null) {
                this.parameters = new ArrayList<>();
            }
            this.parameters.add(parameter);
            if (parameters != null && parameters.length > 0) {
                for (TypeValuePair<T> typeValuePair : parameters) {
                    this.parameters.add(typeValuePair);
                }

            }
            return this;
        }

        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }

    private String foundRequestChannel() {
        String channelName = mBuilder.channel;
        if (channelName == null || "".equals(channelName)) {
            ChannelEntity channelEntity = ApiRouterManager.findChannel(mBuilder.apiName);
            if (channelEntity != null) {
                channelName = channelEntity.channelName;
                mBuilder.channel = channelName;
            }
        }
        return channelName;
    }

    private ApiRequest(Builder builder) {
        this.mBuilder = builder;
        mRouterUri = new RouterUri(builder.apiName, builder.apiMethod);
    }

    public String getApiMethod() {
        return mRouterUri.getApiMethod();
    }

    public String getApiName() {
        return mRouterUri.getApiName();
    }

    public String getRouterUri() {
        return mRouterUri.toString();
    }

    /**
     * Returns a fresh array copy of the list, or null when no parameter method ever created the
     * list. The list can exist but be empty, for example after only addParameter(new String[0]).
     * In that case this returns a zero-length array, while getTypeValues returns null.
     */
    public TypeValuePair[] getRequestParameter() {
        if (mBuilder.parameters == null) return null;
        return mBuilder.parameters.toArray(new TypeValuePair[mBuilder.parameters.size()]);
    }

    public TypeValuePair[] getTypeValues() {
        TypeValuePair[] values = getRequestParameter();
        if (values == null || values.length == 0) {
            return null;
        }
        return values;
    }

    /**
     * Synchronized on this request, so concurrent invoke and invokeAsync calls on one instance run
     * their lookup and dispatch one at a time. Tracing starts before the lookup and ends on both
     * paths. A missing channel yields a channelNotFound response built from the channel and API
     * names; otherwise the channel's own response is traced and returned.
     */
    public synchronized ApiResponse invoke() {
        traceStart(false);
        InvokeChannel channel = ApiChannel.getInstance().getChannel(mBuilder.channel, mBuilder.apiName);
        if (channel == null) {
            ApiResponse response = ApiResponse.channelNotFound(getChannelName(), getApiName());
            traceEnd(response, null);
            return response;
        }
        ApiResponse response = channel.invokeApi(this, InvokeChain.obtain());
        traceEnd(response, null);
        return response;
    }

    /**
     * The lock covers only lookup and dispatch; the lambda runs whenever the channel calls back,
     * possibly after this method has returned. On both paths the caller's callback, if there is
     * one, receives the response before traceEnd records it.
     */
    public synchronized void invokeAsync(ApiCallback callback) {
        traceStart(true);
        InvokeChannel channel = ApiChannel.getInstance().getChannel(mBuilder.channel, mBuilder.apiName);
        if (channel == null) {
            ApiResponse response = ApiResponse.channelNotFound(getChannelName(), getApiName());
            if (callback != null) {
                callback.response(response);
            }
            traceEnd(response, callback);
            return;
        }

        channel.invokeApiAsync(this, InvokeChain.obtain(), response -> {
            if (callback != null) {
                callback.response(response);
            }
            traceEnd(response, callback);
        });
    }

    private void traceStart(boolean isAsync) {
        ApiInvokeMonitor.getInstance().traceRequest(this, isAsync);
    }

    private void traceEnd(ApiResponse response, ApiCallback callback) {
        ApiInvokeMonitor.getInstance().traceEnd(this, response, callback);
    }

    /**
     * Takes the request explicitly because the publish callback traces the request object handed
     * back by ApiChannel rather than this.
     */
    private void traceEnd(ApiRequest request, ApiResponse response, ApiCallback callback) {
        ApiInvokeMonitor.getInstance().traceEnd(request, response, callback);
    }

    public boolean keepLiving() {
        return mBuilder.keepLiving;
    }

    /**
     * -1 marks a request that should stay alive; otherwise this is the builder's livingTime,
     * 120000 unless changed.
     */
    public long livingTime() {
        return keepLiving() ? -1 : mBuilder.livingTime;
    }

    public String getChannelName() {
        return mBuilder.channel;
    }

    public String packageName() {
        return mBuilder.packageName;
    }

    public boolean retryOnReConnect() {
        return mBuilder.retryOnReConnect;
    }

    /**
     * 清除当前api请求的retryOnReConnect标签
     */
    public void clearRetryOnReConnect() {
        mBuilder.retryOnReConnect = false;
    }

    /**
     * Uses the channel name as the remote key and falls back to the package name only when the
     * channel is null, not when it is empty. No tracing is done here. After connectChannel the
     * callback gets success(TRUE) if the channel then exposes an API interface, or error -1
     * otherwise. A missing channel gives channelNotFound.
     */
    public void connect(ApiCallback callback) {
        InvokeChannel channel = ApiChannel.getInstance().findRemoteChannel(mBuilder.channel != null ? mBuilder.channel : mBuilder.packageName);
        if (channel == null) {
            ApiResponse response = ApiResponse.channelNotFound(getChannelName(), getApiName());
            if (callback != null) {
                callback.response(response);
            }
            return;
        }
        channel.connectChannel();
        if (callback != null) {
            callback.response(channel.getApiInterface() != null ? ApiResponse.success(Boolean.TRUE) : ApiResponse.onError(-1, "connect failed"));
        }
    }

    /**
     * Returns the Builder's own list, not a copy, and null if no parameter was ever added; changes
     * to the list change this request.
     */
    public List<TypeValuePair> getParameters() {
        return mBuilder.parameters;
    }

    public String toString() {
        return mRouterUri.toString();
    }

    /**
     * Always returns true at once. Delivery happens later in the callback, and the trace for it
     * ends there.
     */
    public boolean publishData(String matcher, Serializable data) {
        tracePublish(matcher, data);
        PublishRequestBean request = new PublishRequestBean(matcher, data, mBuilder.apiName);
        ApiChannel.getInstance().getAllChannelAsync(this, request, new ApiChannel.IGetChannelCallback() {
            @Override
            public void onResult(ApiRequest request, PublishRequestBean requestBean, List<InvokeChannel> channels) {
                final List<InvokeChannel> local = new ArrayList<>();
                final List<InvokeChannel> remote = new ArrayList<>();
                final Publisher.Host host;
                // With no channel at all nothing is published, and the trace ends with
                // channelNotConnect for the request's channel name.
                if (channels.isEmpty()) {
                    ApiInvokeLog.logWarning("ApiRequest", "publishData, channels == 0, matcher = " + requestBean.getMatcher());
                    ApiRequest.this.traceEnd(request, ApiResponse.channelNotConnect(request.getChannelName()), null);
                    return;
                } else {
                    ApiInvokeLog.logInfo("ApiRequest", "channels size , " + channels.size() + " channelName:" + request.getChannelName());
                    host = new Publisher.Host(request.getChannelName(), requestBean.getApiName());

                    // Iterates while holding the list's own monitor, so writers that lock the same
                    // list cannot change it while it is being split.
                    synchronized (channels) {
                        for (InvokeChannel channel : channels) {
                            if (channel instanceof LocalChannel) {
                                local.add(channel);
                            } else {
                                remote.add(channel);
                            }
                        }
                    }
                }
                // One chain is shared by every local and remote publish in this round.
                final InvokeChain chain = InvokeChain.obtain();
                ApiPublisher localPublisher = null;
                // Each local channel is tried in turn; an exception from one is logged and the
                // loop goes on. localPublisher ends up holding the value from the last local
                // channel, which may be null.
                for (InvokeChannel channel : local) {
                    localPublisher = channel.getApiPublisher(host);
                    if (localPublisher != null) {
                        try {
                            localPublisher.publishData(Publisher.create(host, requestBean.getMatcher()), chain, requestBean.getData());
                            ApiInvokeLog.logInfo("ApiRequest", "do publishData to local, matcher = " + requestBean.getMatcher());
                        } catch (Exception e) {
                            ApiInvokeLog.logError("ApiRequest", e.getMessage());
                        }
                    }
                }

                for (InvokeChannel channel : remote) {
                    final ApiPublisher publisher = channel.getApiPublisher(host);
                    // A remote publisher identical to that last local publisher is skipped, so the
                    // same object is not fed twice. The comparison is by reference and only
                    // against that one value.
                    if (publisher != null && publisher != localPublisher) {
                        SubscribeManager.getInstance(host).publishToChannel(publisher, chain
                                , requestBean.getMatcher(), requestBean.getData());
                        ApiInvokeLog.logWarning("ApiRequest", "do publishData to remote " + requestBean.getMatcher());
                    }
                }
                // Success is traced once dispatch finishes, even if some local publish threw.
                ApiRequest.this.traceEnd(request, ApiResponse.success(Boolean.TRUE), null);
            }
        });
        return true;
    }

    private void tracePublish(String matcher, Serializable data) {
        ApiInvokeMonitor.getInstance().tracePublish(this, matcher, data);
    }
}
