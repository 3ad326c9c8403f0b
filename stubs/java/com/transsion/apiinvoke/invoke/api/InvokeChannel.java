/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.subscribe.Publisher;

public interface InvokeChannel {
    void connectChannel();

    void disconnectChannel();

    ApiInterface getApiInterface();

    ApiPublisher getApiPublisher(Publisher.Host host);

    ApiResponse invokeApi(ApiRequest request, InvokeChain chain);

    void invokeApiAsync(ApiRequest request, InvokeChain chain, ApiCallback callback);

    boolean isInChannel(String api);
}
