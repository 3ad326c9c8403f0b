package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import r6.a_2;

import di.provider.b_2;

import y.u_2;

public final class WorkSchedulerFactory implements b_2<u_2> {
    private final a_2<Context> contextProvider;
    private final a_2<z.d_2> eventStoreProvider;

    private final a_2<SchedulerConfig> schedulerConfigProvider;

    private final a_2<b0.a_2> clockProvider;

    public WorkSchedulerFactory(a_2<Context> contextProvider, a_2<z.d_2> eventStoreProvider, a_2<SchedulerConfig> schedulerConfigProvider, a_2<b0.a_2> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.schedulerConfigProvider = schedulerConfigProvider;
        this.clockProvider = clockProvider;
    }

    public static WorkSchedulerFactory create(a_2<Context> contextProvider, a_2<z.d_2> eventStoreProvider, a_2<SchedulerConfig> schedulerConfigProvider, a_2<b0.a_2> clockProvider
    ){
        return new WorkSchedulerFactory(contextProvider, eventStoreProvider, schedulerConfigProvider, clockProvider);
    }


    public static u_2 provideJobSchedulerInstance(Context applicationContext, z.d_2 eventStore, SchedulerConfig config, b0.a_2 clock) {
        // The job scheduler from SchedulingModule goes through t.d_2.c with the null-provider
        // message, and clock is forwarded as given.
        return t.d_2.c(SchedulingModule.provideJobScheduler(applicationContext, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public u_2 get(){
        return provideJobSchedulerInstance(this.contextProvider.get(), this.eventStoreProvider.get(), this.schedulerConfigProvider.get(), this.clockProvider.get());
    }
}
