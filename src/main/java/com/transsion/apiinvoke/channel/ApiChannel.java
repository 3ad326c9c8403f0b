/*
 * Resolves a channel name, or an API name, to InvokeChannel instances by asking the registered
 * creators, with local creators consulted before other creators. The process-wide singleton caches
 * each channel it obtains in one of two concurrent maps keyed by channel name, so later lookups
 * reuse the same instance. When a channel name is null or empty, the lookup methods that take an
 * API name ask each creator which channel serves that API instead. getAllChannelAsync performs the
 * same gathering on a two-thread pool and hands the resulting list to a callback.
 */
package com.transsion.apiinvoke.channel;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.subscribe.PublishRequestBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理通道，适用于api请求
 */
public class ApiChannel {
    private static final String TAG = "ApiChannel";

    /**
     * Cache for channels from local creators, keyed by channel name. findLocalChannel reuses an
     * entry only if it is a LocalChannel; otherwise it asks the creator again.
     */
    private final Map<String, com.transsion.apiinvoke.invoke.api.InvokeChannel> localChannelMap = new ConcurrentHashMap<>();
    /**
     * Cache for channels from non-local creators. A LocalChannel found here does not count as a
     * hit, and removeChannel clears only this map.
     */
    private final Map<String, com.transsion.apiinvoke.invoke.api.InvokeChannel> channelMap = new ConcurrentHashMap<>();


    /**
     * Serves getAllChannelAsync only; with two threads, further tasks wait in the pool's queue.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(2);

    /**
     * Copy-on-write lists let the lookups iterate a snapshot while creators are added or removed
     * concurrently, without ConcurrentModificationException.
     */
    private final List<LocalChannelCreator> localChannelCreator = new CopyOnWriteArrayList<>();
    private final List<ChannelCreator> channelCreator = new CopyOnWriteArrayList<>();

    /**
     * Holder idiom: class loading creates the single instance lazily and thread-safely on the
     * first getInstance call.
     */
    private static class ApiChannelHolder {
        private static final ApiChannel sHolder = new ApiChannel();
    }

    public static ApiChannel getInstance() {
        return ApiChannelHolder.sHolder;
    }

    /**
     * Walks the local creators in list order and returns the first channel found, cast to
     * LocalChannel. Returns null when no local creator handles the name.
     */
    public LocalChannel findLocalChannel(String channelName) {
        com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = null;
        for (LocalChannelCreator creator : localChannelCreator) {
            channelObj = findLocalChannel(creator, channelName);
            if (channelObj != null) {
                return (channelObj instanceof LocalChannel) ? (LocalChannel) channelObj : null;
            }
        }
        return (channelObj instanceof LocalChannel) ? (LocalChannel) channelObj : null;
    }

    /**
     * Consults only the non-local creators, in registration order, and returns the first non-null
     * channel or null.
     */
    public com.transsion.apiinvoke.invoke.api.InvokeChannel findRemoteChannel(String channelName) {
        com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = null;
        for (ChannelCreator creator : channelCreator) {
            channelObj = findOtherChannel(creator, channelName);
            if (channelObj != null) {
                return channelObj;
            }
        }
        return null;
    }

    public void addChannelCreator(ChannelCreator creator) {
        // Locking the list makes the contains check and the add one step, so two threads cannot
        // both insert the same creator (compared with equals).
        synchronized (channelCreator) {
            if (!this.channelCreator.contains(creator)) {
                channelCreator.add(creator);
            }
        }
    }

    public void addLocalChannelCreator(LocalChannelCreator creator) {
        synchronized (localChannelCreator) {
            // Replaces rather than duplicates: any creator whose ChannelEntity equals the new
            // one's is removed first, so at most one local creator per entity stays registered.
            // The replacement goes to the end of the search order.
            localChannelCreator.removeIf(localChannelCreator -> localChannelCreator.getChannel().equals(creator.getChannel()));
            localChannelCreator.add(creator);
        }
    }

    public void removeChannelCreator(ChannelCreator creator) {
        // Unlocked; the copy-on-write list's own remove is atomic, and lookups already iterating
        // keep their old snapshot.
        channelCreator.remove(creator);
    }

    /**
     * 根据通道号， 查找通道
     */
    public com.transsion.apiinvoke.invoke.api.InvokeChannel getChannel(String channel) {
        // Local creators win: if both a local and a non-local creator handle the same name, the
        // local channel is returned.
        for (LocalChannelCreator creator : localChannelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = findLocalChannel(creator, channel);
            if (channelObj != null) {
                return channelObj;
            }
        }

        for (ChannelCreator creator : channelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = findOtherChannel(creator, channel);
            if (channelObj != null) {
                return channelObj;
            }
        }

        return null;
    }

    /**
     * A non-empty channel name takes precedence and is resolved as in getChannel(String).
     * Otherwise the API name is routed, but only through local creators, so an API served solely
     * by a non-local creator yields null here.
     */
    public com.transsion.apiinvoke.invoke.api.InvokeChannel getChannel(String channel, String apiName) {
        if (channel != null && !"".equals(channel)) {
            return getChannel(channel);
        }

        for (LocalChannelCreator creator : localChannelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = findLocalChannelByService(creator, apiName);
            if (channelObj != null) {
                return channelObj;
            }
        }

        return null;
    }

    /**
     * Collects every match rather than the first, local ones first. The list can hold several
     * channels for one name when several creators handle it, and it is empty, never null, when
     * none do.
     */
    public List<com.transsion.apiinvoke.invoke.api.InvokeChannel> getAllChannel(String channel) {
        List<com.transsion.apiinvoke.invoke.api.InvokeChannel> channelObj = new ArrayList<>();

        for (LocalChannelCreator creator : localChannelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel apiInterface = findLocalChannel(creator, channel);
            if (apiInterface != null) {
                channelObj.add(apiInterface);
            }
        }

        for (ChannelCreator creator : channelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel apiInterface = findOtherChannel(creator, channel);
            if (apiInterface != null) {
                channelObj.add(apiInterface);
            }
        }

        return channelObj;
    }

    /**
     * Unlike getChannel(channel, apiName), the API-name fallback here searches both the local and
     * the non-local creators.
     */
    public List<com.transsion.apiinvoke.invoke.api.InvokeChannel> getAllChannel(String channel, String apiName) {
        if (channel != null && !"".equals(channel)) {
            return getAllChannel(channel);
        }
        List<com.transsion.apiinvoke.invoke.api.InvokeChannel> channelObj = new ArrayList<>();

        for (LocalChannelCreator creator : localChannelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel invokeChannel = findLocalChannelByService(creator, apiName);
            if (invokeChannel != null) {
                channelObj.add(invokeChannel);
            }
        }

        for (ChannelCreator creator : channelCreator) {
            com.transsion.apiinvoke.invoke.api.InvokeChannel invokeChannel = findOtherChannelByService(creator, apiName);
            if (invokeChannel != null) {
                channelObj.add(invokeChannel);
            }
        }

        return channelObj;
    }

    public void getAllChannelAsync(ApiRequest request, PublishRequestBean entity, IGetChannelCallback callback) {
        // Returns at once; the callback later runs on a pool thread, not on the caller's thread.
        mThreadPool.execute(new GetChannelTask(request, entity, callback));
    }

    private class GetChannelTask implements Runnable {
        private String matcher;
        private ApiRequest mRequest;
        private PublishRequestBean requestBean;
        private IGetChannelCallback mCallback;

        public GetChannelTask(ApiRequest request, PublishRequestBean entity, IGetChannelCallback callback) {
            this.mRequest = request;
            this.requestBean = entity;
            this.mCallback = callback;
        }

        @Override
        public void run() {
            // Chooses the lookup per request: a non-empty channel name from the ApiRequest is used
            // directly, and only when it is null or empty is the API name from the
            // PublishRequestBean routed.
            List<com.transsion.apiinvoke.invoke.api.InvokeChannel> channelObj = new ArrayList<>();
            String channel = mRequest.getChannelName();

            for (LocalChannelCreator creator : localChannelCreator) {
                com.transsion.apiinvoke.invoke.api.InvokeChannel apiInterface;
                if (channel != null && !channel.isEmpty()) {
                    apiInterface = findLocalChannel(creator, channel);
                } else {
                    apiInterface = findLocalChannelByService(creator, requestBean.getApiName());
                }
                if (apiInterface != null) {
                    channelObj.add(apiInterface);
                }
            }

            for (ChannelCreator creator : channelCreator) {
                com.transsion.apiinvoke.invoke.api.InvokeChannel apiInterface;
                if (channel != null && !channel.isEmpty()) {
                    apiInterface = findOtherChannel(creator, channel);
                } else {
                    apiInterface = findOtherChannelByService(creator, requestBean.getApiName());
                }
                if (apiInterface != null) {
                    channelObj.add(apiInterface);
                }
            }

            // Invoked even when the list is empty, so the callback must handle the no-channel case
            // itself.
            mCallback.onResult(mRequest, requestBean, channelObj);
        }
    }

    /**
     * Two-step resolution: ApiRouterManager maps the matcher to a ChannelEntity, whose channelName
     * is then looked up local-first. Returns null if the router knows no entity.
     */
    public com.transsion.apiinvoke.invoke.api.InvokeChannel findChannel(String matcher) {
        ChannelEntity entity = ApiRouterManager.findChannel(matcher);
        if (entity == null) {
            return null;
        }
        return getChannel(entity.channelName);
    }

    public boolean removeChannel(String channel) {
        // Drops only the cached non-local entry; the creator stays registered, so a later lookup
        // for the same name asks it for a new channel.
        com.transsion.apiinvoke.invoke.api.InvokeChannel invokeChannel = channelMap.remove(channel);
        return invokeChannel != null;
    }

    private com.transsion.apiinvoke.invoke.api.InvokeChannel findLocalChannel(LocalChannelCreator creator, String channel) {
        // shouldHandle is checked before the cache, so a cached channel is returned only to
        // creators that accept this name.
        if (!creator.shouldHandle(channel)) {
            return null;
        }

        // The cache is keyed by name only, so a second local creator handling the same name
        // receives the channel created for the first.
        com.transsion.apiinvoke.invoke.api.InvokeChannel channelObj = localChannelMap.get(channel);
        if (!(channelObj instanceof LocalChannel)) {
            channelObj = creator.getChannel(channel);
            if (channelObj != null) {
                // putIfAbsent settles races: if another thread stored a channel first, that
                // instance is returned and this one is discarded, so every caller shares one
                // channel per name.
                com.transsion.apiinvoke.invoke.api.InvokeChannel objWrapper = localChannelMap.putIfAbsent(channel, channelObj);
                channelObj = (objWrapper != null) ? objWrapper : channelObj;
            }
        }
        // Logged whenever the creator accepts the name, even if it produced no channel and null is
        // returned.
        ApiInvokeLog.logInfo(TAG, "found local channel " + channel);
        return channelObj;
    }

    /**
     * The creator only maps the API to a channel name. The channel itself comes from the public
     * findLocalChannel(String), which searches all local creators and returns null unless the
     * result is a LocalChannel. The method is synchronized on the singleton.
     */
    private synchronized com.transsion.apiinvoke.invoke.api.InvokeChannel findLocalChannelByService(LocalChannelCreator creator, String apiName) {
        String channel = creator.findServiceChannel(apiName);
        if (channel == null || "".equals(channel)) {
            return null;
        }
        return findLocalChannel(channel);
    }

    private com.transsion.apiinvoke.invoke.api.InvokeChannel findOtherChannel(ChannelCreator creator, String channel) {
        if (!creator.shouldHandle(channel)) {
            return null;
        }
        com.transsion.apiinvoke.invoke.api.InvokeChannel invokeChannel = channelMap.get(channel);
        // A cached LocalChannel is not accepted as a hit, but putIfAbsent below returns whatever
        // is already mapped, so the existing entry is what comes back.
        if (invokeChannel == null || invokeChannel instanceof LocalChannel) {
            invokeChannel = creator.getChannel(channel);
            if (invokeChannel != null) {
                com.transsion.apiinvoke.invoke.api.InvokeChannel objWrapper = channelMap.putIfAbsent(channel, invokeChannel);
                invokeChannel = (objWrapper != null) ? objWrapper : invokeChannel;
            }
        }
        ApiInvokeLog.logInfo(TAG, "found remote channel " + channel);
        return invokeChannel;
    }

    private com.transsion.apiinvoke.invoke.api.InvokeChannel findOtherChannelByService(ChannelCreator creator, String apiName) {
        String channel = creator.findServiceChannel(apiName);
        if (channel == null || "".equals(channel)) {
            return null;
        }
        // Unlike the local variant, the same creator both names the channel and builds it.
        return findOtherChannel(creator, channel);
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ApiChannel() {

    }

    /**
     * Contract used by the lookups: shouldHandle gates a name, getChannel builds a channel for it,
     * and findServiceChannel maps an API name to a channel name, with null or empty meaning no
     * match.
     */
    public interface ChannelCreator {
        boolean shouldHandle(String channel);

        com.transsion.apiinvoke.invoke.api.InvokeChannel getChannel(String channel);

        String findServiceChannel(String apiName);
    }

    /**
     * Bound to a single ChannelEntity: it handles only that entity's channelName and builds
     * LocalChannel instances for it; ApiChannel does the caching.
     */
    public static class LocalChannelCreator implements ChannelCreator {
        private ChannelEntity mChannel;

        public LocalChannelCreator(ChannelEntity channel) {
            this.mChannel = channel;
        }

        public boolean shouldHandle(String matcher) {
            // A creator with a null entity handles no name at all.
            return this.mChannel != null && this.mChannel.channelName.equals(matcher);
        }

        @Override
        public String findServiceChannel(String apiName) {
            if (this.mChannel != null && this.mChannel.isInChannel(apiName)) {
                return this.mChannel.channelName;
            }
            // An empty string rather than null signals no match; both are treated the same way by
            // the callers.
            return "";
        }

        public com.transsion.apiinvoke.invoke.api.InvokeChannel getChannel(String matcher) {
            // The argument is ignored; each call builds a new LocalChannel from the bound entity.
            return new LocalChannel(this.mChannel);
        }

        protected ChannelEntity getChannel() {
            // Used by addLocalChannelCreator to detect and replace a creator bound to an equal
            // entity.
            return this.mChannel;
        }
    }

    public interface IGetChannelCallback {
        /**
         * Receives the original request and bean together with every matching channel, in
         * local-first order.
         */
        void onResult(ApiRequest request, PublishRequestBean entity, List<com.transsion.apiinvoke.invoke.api.InvokeChannel> apiChannel);
    }
}
