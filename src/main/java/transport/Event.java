/*
 * Abstract value type for a transport event; of() wraps a payload with a null code and default
 * priority.
 */
package transport;

import com.google.android.datatransport.Priority;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Event<T> {
    public static <T> Event<T> of(T payload) {
        return new AutoEvent<T>(null, payload, Priority.DEFAULT);
    }

    public abstract Integer code();

    public abstract T payload();

    public abstract Priority priority();

}
