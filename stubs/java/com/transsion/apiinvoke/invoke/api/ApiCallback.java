/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.invoke.ApiResponse;

public interface ApiCallback {
    void response(ApiResponse response);
}
