/*
 * Accepts transport events and schedules their delivery off the caller's thread. send hands the
 * work to executor, and scheduleEvent looks up the backend named by the TransportContext and lets
 * it decorate the event. The decorated event is then persisted and scheduled inside the
 * SynchronizationGuard critical section. Success or failure is reported through the
 * TransportScheduleCallback.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class EventScheduler implements EventSender {
    /**
     * Logs under the name of TransportRuntime, not this class.
     */
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler jobScheduler;
    private final EventStore eventStore;
    private final SynchronizationGuard workerExecutor;

    public EventScheduler(Executor executor, BackendRegistry backendRegistry, WorkScheduler jobScheduler, EventStore eventStore, SynchronizationGuard workerExecutor){
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.jobScheduler = jobScheduler;
        this.eventStore = eventStore;
        this.workerExecutor = workerExecutor;
    }

    /**
     * The event is stored through eventStore.persist before jobScheduler.schedule is called with it;
     * the null return satisfies the lambda handed to runCriticalSection.
     */
    private Object scheduleSafely(TransportContext event, EventInternal transportContext) {
        this.eventStore.persist(event, transportContext);

        // Runs after persist in the same critical section, so storing and scheduling both happen
        // under the guard.
        this.jobScheduler.schedule(event, 1);
        return null;
    }

   private void scheduleEvent(final TransportContext event, final TransportScheduleCallback callback, EventInternal transportContext ) {
       try {
           // A missing backend is reported to the callback as an IllegalArgumentException naming
           // the backend, and nothing is stored or scheduled.
           TransportBackend backend = this.backendRegistry.get(event.getBackendName());
           if (backend == null) {
               String error = String.format("Transport backend '%s' is not registered", event.getBackendName());
               LOG.warning(error);
               callback.onSchedule(new IllegalArgumentException(error));
           } else {
               // The value returned by decorate, not the event as passed in, is what gets stored
               // and scheduled.
               final EventInternal transportContext2 = backend.decorate(transportContext);
               this.workerExecutor.runCriticalSection(() -> scheduleSafely(event, transportContext2));
               // The callback gets null right after the work is handed to runCriticalSection, not after the event
               // is stored.
               callback.onSchedule(null);
           }
       } catch (Exception error) {
           // Any exception from the lookup, the decoration or the critical section is logged and
           // passed to the callback instead of escaping to executor.
           LOG.warning("Error scheduling event " + error.getMessage());
           callback.onSchedule(error);
       }
  }
  @Override
    public void send(final TransportContext event, EventInternal transportContext, final TransportScheduleCallback callback) {
       // Returns at once; the callback fires later on executor's thread, so callers must not
       // expect it before send returns.
       this.executor.execute( () ->  scheduleEvent(event, callback, transportContext));
    }


}
