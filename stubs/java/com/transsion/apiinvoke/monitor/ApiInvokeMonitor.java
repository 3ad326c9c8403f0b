/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.monitor;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.api.ApiCallback;

import java.io.Serializable;

/** Traces requests and their results to the log. */
public class ApiInvokeMonitor {
    private static final String TAG = "ApiInvokeMonitor";
    private static final ApiInvokeMonitor INSTANCE = new ApiInvokeMonitor();

    public static ApiInvokeMonitor getInstance() {
        return INSTANCE;
    }

    public void traceRequest(ApiRequest request, boolean isAsync) {
        ApiInvokeLog.logInfo(TAG, "request " + request + (isAsync ? " async" : ""));
    }

    public void traceEnd(ApiRequest request, ApiResponse response, ApiCallback callback) {
        ApiInvokeLog.logInfo(TAG, "end " + request + " -> " + response);
    }

    public void tracePublish(ApiRequest request, String matcher, Serializable data) {
        ApiInvokeLog.logInfo(TAG, "publish " + request + " matcher " + matcher);
    }
}
