package app.transport;

import java.util.concurrent.Executor;

import r6.a_2;

import di.provider.b_2;

import y.u_2;

public final class EventSchedulerFactory implements b_2<EventScheduler> {
    private final a_2<Executor> executorProvider;
    private final a_2<s.d_2> backendRegistryProvider;

    private final a_2<u_2> jobSchedulerProvider;

    private final a_2<z.d_2> eventStoreProvider;

    private final a_2<a0.a_2> workerExecutorProvider;

    public EventSchedulerFactory(a_2<Executor> executorProvider, a_2<s.d_2> backendRegistryProvider, a_2<u_2> jobSchedulerProvider, a_2<z.d_2> eventStoreProvider, a_2<a0.a_2> workerExecutorProvider) {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.workerExecutorProvider = workerExecutorProvider;
    }

    /**
     * Wraps the providers only; no scheduler is built until get is called.
     */
    public static EventSchedulerFactory create(a_2<Executor> executorProvider, a_2<s.d_2> backendRegistryProvider, a_2<u_2> jobSchedulerProvider, a_2<z.d_2> eventStoreProvider, a_2<a0.a_2> workerExecutorProvider) {
        return new EventSchedulerFactory(executorProvider, backendRegistryProvider, jobSchedulerProvider, eventStoreProvider, workerExecutorProvider);
    }

    /**
     * Arguments must stay in the order of the EventScheduler constructor.
     */
    public static EventScheduler newInstance(Executor executor, s.d_2 backendRegistry, u_2 jobScheduler, z.d_2 eventStore, a0.a_2 workerExecutor){
        return new EventScheduler(executor, backendRegistry, jobScheduler, eventStore, workerExecutor);
    }

    @Override
    public EventScheduler get(){
        return newInstance(this.executorProvider.get(), this.backendRegistryProvider.get(), this.jobSchedulerProvider.get(), this.eventStoreProvider.get(), this.workerExecutorProvider.get());
    }
}
