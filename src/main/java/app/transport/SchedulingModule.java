package app.transport;

import android.content.Context;

import b0.a_2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import y.b_2;
import y.u_2;

public abstract class SchedulingModule {
    /**
     * Builds a new b_2 from the context, event store and config on every call.
     */
    static u_2 provideJobScheduler(Context applicationContext, z.d_2 eventStore, SchedulerConfig config, a_2 clock) {

        return new b_2(applicationContext, eventStore, config);
    }
}
