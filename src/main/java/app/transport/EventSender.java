/*
 * Contract for handing over a TransportContext and its EventInternal for scheduling, with the
 * outcome reported through the callback. EventScheduler implements it asynchronously.
 */
package app.transport;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

public interface EventSender {
   void send(TransportContext event, EventInternal transportContext, TransportScheduleCallback callback);
}
