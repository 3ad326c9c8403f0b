/*
 * Drives the interceptor list one step at a time. Each `RealChain` holds the list, the index of
 * the interceptor to run next, the request and the shared rule store. `proceed` runs the
 * interceptor at `index` and gives it a new chain pointing at `index + 1`, so each call to
 * `proceed` moves one step down the list. The list must end with an interceptor that returns
 * without calling `proceed`, such as `TimeDisableShowInterceptor`; otherwise `get` runs past the
 * end and throws.
 */
package cms.interceptor;

import java.util.List;

import cms.AdRequest;
import cms.JobState;
import privovan.AppControlDatabaseHelper;

public class RealChain implements Interceptor.Chain {

    private final List<Interceptor> interceptors;
    private final int index;
    private final AdRequest request;

    private final AppControlDatabaseHelper ruleStore;

    /**
     * @param interceptors 拦截器集合
     * @param request      请求概要
     * @param ruleStore    规则控制
     * @param index        当前拦截器下标
     */
    public RealChain(List<Interceptor> interceptors, AdRequest request,
                     AppControlDatabaseHelper ruleStore, int index) {
        this.interceptors = interceptors;
        this.request = request;
        this.ruleStore = ruleStore;
        this.index = index;
    }

    @Override
    public JobState proceed(AdRequest adRequest) {
        Interceptor interceptor = interceptors.get(index);
        // The next chain carries the request passed to `proceed`, which may differ from this
        // chain's request.
        Interceptor.Chain chain = new RealChain(interceptors, adRequest, ruleStore, index + 1);
        return interceptor.intercept(chain);
    }

    @Override
    public AppControlDatabaseHelper getRuleStore() {
        return ruleStore;
    }

    @Override
    public AdRequest request() {
        return request;
    }
}
