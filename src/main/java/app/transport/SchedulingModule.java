/*
 * Holds the static provider method that builds the WorkScheduler for transport scheduling: a
 * JobInfoScheduler over the event store and config.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * The class is abstract and has only a static member, so it is used without creating instances.
 */
public abstract class SchedulingModule {
    /**
     * Builds a new JobInfoScheduler from the context, event store and config on every call.
     */
    static WorkScheduler provideJobScheduler(Context applicationContext, EventStore eventStore, SchedulerConfig config, Clock clock) {

        return new JobInfoScheduler(applicationContext, eventStore, config);
    }
}
