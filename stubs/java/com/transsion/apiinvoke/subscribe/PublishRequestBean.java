/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.subscribe;

import java.io.Serializable;

public class PublishRequestBean {
    private final String matcher;
    private final Serializable data;
    private final String apiName;

    public PublishRequestBean(String matcher, Serializable data, String apiName) {
        this.matcher = matcher;
        this.data = data;
        this.apiName = apiName;
    }

    public String getMatcher() {
        return matcher;
    }

    public Serializable getData() {
        return data;
    }

    public String getApiName() {
        return apiName;
    }
}
