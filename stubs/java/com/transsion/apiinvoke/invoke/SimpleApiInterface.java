/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls the request's method on a plain IApiService by reflection, with the request's parameters. */
public class SimpleApiInterface implements ApiInterface {
    private final IApiService service;

    public SimpleApiInterface(IApiService service) {
        this.service = service;
    }

    @Override
    public ApiResponse apiInvoke(ApiRequest request, InvokeChain chain) {
        TypeValuePair[] params = request.getTypeValues();
        int n = params == null ? 0 : params.length;
        Object[] args = new Object[n];
        for (int i = 0; i < n; i++) {
            args[i] = params[i].value;
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(request.getApiMethod()) && m.getParameterCount() == n) {
                try {
                    return ApiResponse.success(m.invoke(service, args));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    return ApiResponse.onError(407, e.toString());
                } catch (InvocationTargetException e) {
                    return ApiResponse.onError(409, String.valueOf(e.getCause()));
                }
            }
        }
        return ApiResponse.onError(404, "method not found " + request.getRouterUri());
    }

    @Override
    public void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) {
        callback.response(apiInvoke(request, chain));
    }
}
