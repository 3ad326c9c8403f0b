/*
 * Dependency-injection factory for WorkScheduler. get pulls a Context, EventStore, SchedulerConfig
 * and Clock from its four providers and passes them to provideJobSchedulerInstance. That method
 * delegates to SchedulingModule.provideJobScheduler and rejects a null result. Nothing here caches
 * the result, so each get yields a new JobInfoScheduler.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class WorkSchedulerFactory implements Factory<WorkScheduler> {
    private final Provider<Context> contextProvider;
    private final Provider<EventStore> eventStoreProvider;

    private final Provider<SchedulerConfig> schedulerConfigProvider;

    private final Provider<Clock> clockProvider;

    public WorkSchedulerFactory(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> schedulerConfigProvider, Provider<Clock> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.schedulerConfigProvider = schedulerConfigProvider;
        this.clockProvider = clockProvider;
    }

    public static WorkSchedulerFactory create(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> schedulerConfigProvider, Provider<Clock> clockProvider
    ){
        // Static shorthand for the constructor, taking the providers in the same order.
        return new WorkSchedulerFactory(contextProvider, eventStoreProvider, schedulerConfigProvider, clockProvider);
    }


    public static WorkScheduler provideJobSchedulerInstance(Context applicationContext, EventStore eventStore, SchedulerConfig config, Clock clock) {
        // The job scheduler from SchedulingModule goes through Preconditions.checkNotNull with the null-provider
        // message, and clock is forwarded as given.
        return Preconditions.checkNotNull(SchedulingModule.provideJobScheduler(applicationContext, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get(){
        // Every provider is asked on each call in constructor order: context, event store,
        // scheduler config, clock. A provider that throws stops the build before any scheduler is
        // created.
        return provideJobSchedulerInstance(this.contextProvider.get(), this.eventStoreProvider.get(), this.schedulerConfigProvider.get(), this.clockProvider.get());
    }
}
