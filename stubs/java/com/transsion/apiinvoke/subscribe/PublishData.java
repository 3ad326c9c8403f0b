/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;

public class PublishData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Publisher publisher;
    private final Serializable data;

    public PublishData(Publisher publisher, Serializable data) {
        this.publisher = publisher;
        this.data = data;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public Serializable getData() {
        return data;
    }
}
