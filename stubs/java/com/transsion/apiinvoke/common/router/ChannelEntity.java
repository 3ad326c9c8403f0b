/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.common.router;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A channel name and the api names served on it. */
public class ChannelEntity {
    public String channelName;
    public List<String> apis;

    public ChannelEntity(String channelName, List<String> apis) {
        this.channelName = channelName;
        this.apis = apis != null ? apis : Collections.emptyList();
    }

    public boolean isInChannel(String api) {
        return api != null && apis.contains(api);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelEntity && Objects.equals(channelName, ((ChannelEntity) o).channelName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(channelName);
    }
}
