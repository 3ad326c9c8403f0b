package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.di.i_2;
import app.di.o_2;
import app.di.t_2;

import s.k_2;

import y.u_2;

public class EventScheduler implements EventSender {
    /**
     * Logs under the name of t_2, not this class.
     */
    private static final Logger LOG = Logger.getLogger(t_2.class.getName());
    private final Executor executor;
    private final s.d_2 backendRegistry;
    private final u_2 jobScheduler;
    private final z.d_2 eventStore;
    private final a0.a_2 workerExecutor;

    public EventScheduler(Executor executor, s.d_2 backendRegistry, u_2 jobScheduler, z.d_2 eventStore, a0.a_2 workerExecutor){
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.jobScheduler = jobScheduler;
        this.eventStore = eventStore;
        this.workerExecutor = workerExecutor;
    }

    /**
     * The event is stored through eventStore.h before jobScheduler.b is called with it; the null
     * return satisfies the lambda handed to f.
     */
    private Object scheduleSafely(o_2 event, i_2 transportContext) {
        this.eventStore.h(event, transportContext);

        this.jobScheduler.b(event, 1);
        return null;
    }

   private void scheduleEvent(final o_2 event, final p.g_2 callback, i_2 transportContext ) {
       try {
           k_2 backend = this.backendRegistry.b(event.b());
           if (backend == null) {
               String error = String.format("Transport backend '%s' is not registered", event.b());
               LOG.warning(error);
               callback.a(new IllegalArgumentException(error));
           } else {
               // The backend may replace the context, and its version is what gets stored.
               final i_2 transportContext2 = backend.b(transportContext);
               this.workerExecutor.f(() -> scheduleSafely(event, transportContext2));
               // The callback gets null right after the work is handed to f, not after the event
               // is stored.
               callback.a(null);
           }
       } catch (Exception error) {
           LOG.warning("Error scheduling event " + error.getMessage());
           callback.a(error);
       }
  }
  @Override
    public void send(final o_2 event, i_2 transportContext, final p.g_2 callback) {
       // send returns at once; any result comes through callback on the executor.
       this.executor.execute( () ->  scheduleEvent(event, callback, transportContext));
    }


}
