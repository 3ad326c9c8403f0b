/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.subscribe;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One manager per publishing host: it counts the subscribers of each data type (matcher) as the
 * bus reports them, and hands published data on to the publishers that deliver it.
 */
public class SubscribeManager implements ApiPublisher<Serializable> {
    private static final String TAG = "SubscribeManager";
    private static final Map<Publisher.Host, SubscribeManager> managers = new ConcurrentHashMap<>();

    private final Publisher.Host host;
    private final Map<String, Integer> subscribeCounts = new ConcurrentHashMap<>();

    private SubscribeManager(Publisher.Host host) {
        this.host = host;
    }

    public static SubscribeManager getInstance(Publisher.Host host) {
        return managers.computeIfAbsent(host, SubscribeManager::new);
    }

    /** The manager of a host already known for this channel, or null. */
    public static SubscribeManager getInstance(String target, String processName) {
        for (SubscribeManager manager : managers.values()) {
            if (manager.host.channel != null && manager.host.channel.equals(target)) {
                return manager;
            }
        }
        return null;
    }

    public static List<SubscribeHostInfo> getAllSubscribeHostInfo() {
        List<SubscribeHostInfo> infos = new ArrayList<>();
        for (SubscribeManager manager : managers.values()) {
            List<SubscribeHostInfo.SubscribeTypeCount> types = new ArrayList<>();
            for (Map.Entry<String, Integer> e : manager.subscribeCounts.entrySet()) {
                types.add(new SubscribeHostInfo.SubscribeTypeCount(e.getKey(), e.getValue()));
            }
            infos.add(new SubscribeHostInfo(manager.host, types));
        }
        return infos;
    }

    public static boolean hasLocalSubscribe() {
        for (SubscribeManager manager : managers.values()) {
            for (int count : manager.subscribeCounts.values()) {
                if (count > 0) return true;
            }
        }
        return false;
    }

    public void onSubscribeCountChange(Publisher publisher, int count) {
        if (count > 0) {
            subscribeCounts.put(publisher.matcher, count);
        } else {
            subscribeCounts.remove(publisher.matcher);
        }
    }

    public int countLocalSubscribe(String type) {
        Integer count = subscribeCounts.get(type);
        return count == null ? 0 : count;
    }

    @Override
    public void publishData(Publisher publisher, InvokeChain chain, Serializable data) {
        ApiInvokeLog.logInfo(TAG, "publishData " + host + " matcher " + publisher.matcher + " subscribers " + countLocalSubscribe(publisher.matcher));
    }

    public void publishToChannel(ApiPublisher publisher, InvokeChain chain, String matcher, Serializable data) {
        publisher.publishData(Publisher.create(host, matcher), chain, data);
    }
}
