/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;

public interface ApiInterface {
    ApiResponse apiInvoke(ApiRequest request, InvokeChain chain);

    void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback);
}
