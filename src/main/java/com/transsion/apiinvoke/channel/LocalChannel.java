/*
 * Serves API calls in-process for one ChannelEntity. Calls go through LocalInvokeHandle, which
 * takes a connected IApiService for the API name from its ChannelServiceManager or connects one
 * from the service class registered in ApiRouterManager. It then delegates to that service's
 * ApiInterface, wrapping a plain IApiService in a proxy backed by SimpleApiInterface. Failures
 * raised as ApiInvokeException codes are returned as error responses or passed to the callback.
 * Publishing forwards the data to the SubscribeManager instance for the publisher's host, and
 * connecting or disconnecting does nothing.
 */
package com.transsion.apiinvoke.channel;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.common.router.APIClassEntity;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.ApiInvokeException;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.SimpleApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.IApiServiceImpl;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.invoke.connect.ChannelServiceManager;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;

/**
 * 本地通道
 * ｜-- 服务实例管理器
 */
public class LocalChannel implements InvokeChannel {

    /**
     * One object serves both as the call interface and as the publisher for every host.
     */
    private final LocalInvokeHandle mApiInterface;
    /**
     * Exposed through getServiceManager. The handle keeps its own separate manager, so services
     * connected during calls are held there, not here.
     */
    private final ChannelServiceManager serviceManager;
    private final ChannelEntity mChannel;

    /**
     * The publisher is resolved per host on every call, not cached.
     */
    private static ApiPublisher<Serializable> getLocalApiPublisher(Publisher.Host host) {
        return SubscribeManager.getInstance(host);
    }

    public LocalChannel(ChannelEntity channel) {
        this.mChannel = channel;
        serviceManager = new ChannelServiceManager();
        // The constructor dereferences channel, so a null entity fails here with a
        // NullPointerException.
        this.mApiInterface = new LocalInvokeHandle(channel.channelName);
    }

    /**
     * Nothing to open: services are connected lazily on the first call to each API.
     */
    @Override
    public void connectChannel() {
    }

    @Override
    public void disconnectChannel() {

    }

    @Override
    public ApiInterface getApiInterface() {
        return this.mApiInterface;
    }

    /**
     * The host is ignored here; the handle's publishData picks the per-host publisher from the
     * Publisher it is given.
     */
    @Override
    public ApiPublisher getApiPublisher(Publisher.Host host) {
        return this.mApiInterface;
    }

    @Override
    public ApiResponse invokeApi(ApiRequest request, InvokeChain chain) {
        ApiInterface apiInterface = getApiInterface();
        if (apiInterface == null) {
            return ApiResponse.channelNotConnect(mChannel.channelName);
        }
        // The handle converts ApiInvokeException into an error response, so that failure surfaces
        // as a response rather than a throw.
        return apiInterface.apiInvoke(request, chain);
    }

    @Override
    public void invokeApiAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) {
        ApiInterface apiInterface = getApiInterface();
        if (apiInterface == null) {
            if (callback != null) {
                callback.response(ApiResponse.channelNotConnect(mChannel.channelName));
            }
            return;
        }
        // The lambda makes a null caller callback harmless.
        apiInterface.apiInvokeAsync(request, chain, (response) -> {
            if (callback != null) {
                callback.response(response);
            }
        });
    }

    public ChannelServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public boolean isInChannel(String api) {
       // A null entity makes every API report as outside the channel.
       return mChannel != null && mChannel.isInChannel(api);
    }

    private static class LocalInvokeHandle implements ApiInterface, ApiPublisher {
        /**
         * Per-handle cache of connected services, consulted before connecting so each API's
         * service is reused across calls.
         */
        private ChannelServiceManager serviceManager = new ChannelServiceManager();
        private String channel;

        /**
         * A service that already implements IApiServiceImpl is used as is; otherwise a new proxy
         * is built on each call.
         */
        private IApiServiceImpl getApiServiceImpl(IApiService apiService) {
            if (apiService instanceof IApiServiceImpl) {
                return (IApiServiceImpl) apiService;
            } else {
                return new APIServiceImplProxy(apiService);
            }
        }

        @Override
        public ApiResponse apiInvoke(ApiRequest request, InvokeChain chain) {
            try {
                String api = request.getApiName();
                IApiService apiService = serviceManager.getConnectApi(api);
                if (apiService == null) {
                    // connectToApiService may throw a 404, 405 or 406 ApiInvokeException, which
                    // the catch below turns into a response.
                    apiService = connectToApiService(api);
                }

                if (apiService == null) {
                    // Code 408: the manager's connect returned no service.
                    throw new ApiInvokeException(408, "service is NULL" + api);
                }

                //获取IApiService实例， 查找ApiInterface， 实现调用
                IApiServiceImpl apiServiceImpl = getApiServiceImpl(apiService);
                ApiInterface localApi = apiServiceImpl.getApiInterface();
                if (localApi == null) {
                    // Code 404: the service exposes no ApiInterface.
                    throw new ApiInvokeException(404, "service is NULL" + api);
                }
                return localApi.apiInvoke(request, chain);
            } catch (ApiInvokeException e) {
                // Only ApiInvokeException is converted; any other runtime exception propagates to
                // the caller.
                return ApiResponse.onException(e);
            }
        }

        @Override
        public void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) {
            // Created before the try so that success and error both report through the same
            // null-safe path.
            ApiCallbackWrapper callbackWrapper = new ApiCallbackWrapper(request, callback);
            try {
                String api = request.getApiName();
                IApiService apiService = serviceManager.getConnectApi(api);
                if (apiService == null) {
                    apiService = connectToApiService(api);
                }

                if (apiService == null) {
                    throw new ApiInvokeException(408, "service is NULL" + api);
                }

                //获取IApiService实例， 查找ApiInterface， 实现调用
                IApiServiceImpl apiServiceImpl = getApiServiceImpl(apiService);
                ApiInterface localApi = apiServiceImpl.getApiInterface();
                if (localApi == null) {
                    throw new ApiInvokeException(404, "service is NULL" + api);
                }
                localApi.apiInvokeAsync(request, chain, callbackWrapper);
            } catch (ApiInvokeException e) {
                // On failure the error response reaches the callback synchronously on the caller's
                // thread.
                callbackWrapper.response(ApiResponse.onException(e));
            }
        }

        /**
         * 连接一个apiService的实例
         */
        protected IApiService connectToApiService(String apiName) {
            // Checks run in a fixed order and stop at the first failure: registered (404), service
            // class present (406), class implements IApiService (405). For example, an
            // unregistered API fails with 404 "api not registered" plus the API name before any
            // class is inspected.
            APIClassEntity entity = ApiRouterManager.getApiEntity(apiName);
            if (entity == null) {
                throw new ApiInvokeException(404,
                        "api not registered " + apiName);
            }

            Class apiHandle = entity.serviceClass;
            if (apiHandle == null) {
                throw new ApiInvokeException(406, "not found entity.apiHandle");
            }
            if (!IApiService.class.isAssignableFrom(apiHandle)) {
                throw new ApiInvokeException(405, "not a valid IApiService");
            }
            return serviceManager.connect(apiHandle);
        }

        /**
         * 本地通道发布数据，交给本地的ApiPublisher处理
         */
        @Override
        public void publishData(Publisher publisher, InvokeChain chain, Serializable data) {
            Publisher.Host host = publisher.host;
            // Without a host there is no SubscribeManager to select, so the data is silently
            // dropped.
            if (host == null) {
                return;
            }

            try {
                ApiPublisher localApiPublisher = getLocalApiPublisher(host);
                if (localApiPublisher != null) {
                    localApiPublisher.publishData(publisher, chain, data);
                }
            } catch (Exception e) {
                // Every failure, whether from the lookup or from publishing, becomes code 413 with
                // a fixed message; the original exception is not attached.
                throw new ApiInvokeException(413,
                        "publish error");
            }

        }

        private LocalInvokeHandle(String channel) {
            this.channel = channel;
        }
    }

    /**
     * Adapts a plain IApiService: calls go through a SimpleApiInterface built once per proxy, and
     * publishers come from SubscribeManager per host.
     */
    private static class APIServiceImplProxy implements IApiServiceImpl {

        private APIServiceImplProxy(IApiService apiService) {
            mApiService = apiService;
            mInterface = new SimpleApiInterface(mApiService);
        }

        private IApiService mApiService;
        private SimpleApiInterface mInterface;

        @Override
        public ApiInterface getApiInterface() {
            return mInterface;
        }

        @Override
        public ApiPublisher getApiPublisher(Publisher.Host host) {
            return getLocalApiPublisher(host);
        }
    }

    /**
     * 回调过程中，再封装一层callback
     */
    private static class ApiCallbackWrapper implements ApiCallback {
        private ApiRequest mRequest;
        private ApiCallback mCallback;

        ApiCallbackWrapper(ApiRequest request, ApiCallback callback) {
            this.mRequest = request;
            this.mCallback = callback;
        }

        @Override
        public void response(ApiResponse response) {
            // A null callback is tolerated, so callers may fire and forget.
            if (mCallback != null) {
                mCallback.response(response);
            }
        }
    }

}
