/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.common.router;

import java.util.List;

/** A process and the channels it serves. */
public class ProcessInfo {
    private final String process;
    private final List<String> channels;

    public ProcessInfo(String process, List<String> channels) {
        this.process = process;
        this.channels = channels;
    }

    public String process() {
        return process;
    }

    public boolean containChannel(String channel) {
        return channels != null && channels.contains(channel);
    }

    @Override
    public String toString() {
        return process + ":" + channels;
    }
}
