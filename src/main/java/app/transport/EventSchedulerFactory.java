/*
 * Dependency-injection factory for EventScheduler that holds one Provider per constructor
 * argument. On each get it pulls a value from every provider and builds a fresh EventScheduler
 * through newInstance. create and newInstance are static entry points for building the factory or
 * the scheduler directly.
 */
package app.transport;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import javax.inject.Provider;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendRegistryProvider;

    private final Provider<WorkScheduler> jobSchedulerProvider;

    private final Provider<EventStore> eventStoreProvider;

    private final Provider<SynchronizationGuard> workerExecutorProvider;

    public EventSchedulerFactory(Provider<Executor> executorProvider, Provider<BackendRegistry> backendRegistryProvider, Provider<WorkScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> workerExecutorProvider) {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.workerExecutorProvider = workerExecutorProvider;
    }

    public static EventSchedulerFactory create(Provider<Executor> executorProvider, Provider<BackendRegistry> backendRegistryProvider, Provider<WorkScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> workerExecutorProvider) {
        return new EventSchedulerFactory(executorProvider, backendRegistryProvider, jobSchedulerProvider, eventStoreProvider, workerExecutorProvider);
    }

    /**
     * Passes the arguments straight to the EventScheduler constructor in the same order, without
     * checking them for null.
     */
    public static EventScheduler newInstance(Executor executor, BackendRegistry backendRegistry, WorkScheduler jobScheduler, EventStore eventStore, SynchronizationGuard workerExecutor){
        return new EventScheduler(executor, backendRegistry, jobScheduler, eventStore, workerExecutor);
    }

    @Override
    public EventScheduler get(){
        // Nothing is cached here. Each call asks every provider again and returns a new
        // EventScheduler, so whether one instance is shared is left to whoever calls get.
        return newInstance(this.executorProvider.get(), this.backendRegistryProvider.get(), this.jobSchedulerProvider.get(), this.eventStoreProvider.get(), this.workerExecutorProvider.get());
    }
}
