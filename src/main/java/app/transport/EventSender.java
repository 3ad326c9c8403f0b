package app.transport;

import app.di.i_2;
import app.di.o_2;

public interface EventSender {
   /**
    * EventScheduler reports success or failure only through callback.
    */
   void send(o_2 event, i_2 transportContext, p.g_2 callback);
}
