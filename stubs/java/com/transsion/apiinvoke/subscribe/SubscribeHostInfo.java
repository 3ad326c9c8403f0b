/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.subscribe;

import java.util.List;

public class SubscribeHostInfo {
    private final Publisher.Host host;
    private final List<SubscribeTypeCount> subscribeTypes;

    public SubscribeHostInfo(Publisher.Host host, List<SubscribeTypeCount> subscribeTypes) {
        this.host = host;
        this.subscribeTypes = subscribeTypes;
    }

    public Publisher.Host getHost() {
        return host;
    }

    public List<SubscribeTypeCount> getSubscribeTypes() {
        return subscribeTypes;
    }

    public static class SubscribeTypeCount {
        public final String type;
        public final int subscribeCount;

        public SubscribeTypeCount(String type, int subscribeCount) {
            this.type = type;
            this.subscribeCount = subscribeCount;
        }
    }
}
