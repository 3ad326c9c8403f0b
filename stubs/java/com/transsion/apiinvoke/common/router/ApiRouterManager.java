/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.common.router;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The router table: api name -> channel and api name -> service class. In the SDK an annotation
 * processor fills it at build time; this app declares no api service, so the tables stay empty.
 */
public class ApiRouterManager {
    private static final Map<String, ChannelEntity> channels = new ConcurrentHashMap<>();
    private static final Map<String, APIClassEntity> apis = new ConcurrentHashMap<>();

    public static ChannelEntity findChannel(String apiName) {
        return apiName == null ? null : channels.get(apiName);
    }

    public static APIClassEntity getApiEntity(String apiName) {
        return apiName == null ? null : apis.get(apiName);
    }
}
