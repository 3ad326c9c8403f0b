/*
 * Sink that accepts events of one payload type through send.
 */
package transport;

public interface EventConsumer<T> {
    void send(Event<T> event);
}
