/*
 * Contract for chained checks: each interceptor reads the chain's request and either returns its
 * own `JobState` or calls `proceed`.
 */
package cms.interceptor;

import cms.AdRequest;
import cms.JobState;
import privovan.AppControlDatabaseHelper;

public interface Interceptor {
    JobState intercept(Chain chain);

    interface Chain {
        AdRequest request();
        AppControlDatabaseHelper getRuleStore();
        JobState proceed(AdRequest adRequest);
    }
}
