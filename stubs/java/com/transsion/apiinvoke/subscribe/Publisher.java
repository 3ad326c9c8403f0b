/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;
import java.util.Objects;

/** Who publishes (channel and api) and the matcher (the data type) subscribers filter on. */
public class Publisher implements Serializable {
    private static final long serialVersionUID = 1L;
    public Host host;
    public String matcher;

    public Publisher() {
    }

    public static Publisher create(Host host, String matcher) {
        Publisher publisher = new Publisher();
        publisher.host = host;
        publisher.matcher = matcher;
        return publisher;
    }

    public static class Host implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String channel;
        public final String api;

        public Host(String channel, String api) {
            this.channel = channel;
            this.api = api;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Host)) return false;
            Host h = (Host) o;
            return Objects.equals(channel, h.channel) && Objects.equals(api, h.api);
        }

        @Override
        public int hashCode() {
            return Objects.hash(channel, api);
        }

        @Override
        public String toString() {
            return channel + "/" + api;
        }
    }
}
