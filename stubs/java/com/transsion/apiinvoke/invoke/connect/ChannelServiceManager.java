/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke.connect;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.APIClassEntity;
import com.transsion.apiinvoke.invoke.ApiInvokeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates and keeps one instance per api service class. */
public class ChannelServiceManager {
    private final Map<Class, IApiService> services = new ConcurrentHashMap<>();

    public IApiService getConnectApi(String apiName) {
        APIClassEntity entity = ApiRouterManager.getApiEntity(apiName);
        return entity == null || entity.serviceClass == null ? null : services.get(entity.serviceClass);
    }

    public IApiService connect(Class apiClass) {
        return services.computeIfAbsent(apiClass, c -> {
            try {
                return (IApiService) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ApiInvokeException(406, "cannot create " + c.getName());
            }
        });
    }
}
