/*
 * Immutable Event holding an optional code and a required payload and priority, each checked for
 * null at construction. Equality accepts any Event with matching fields. hashCode combines the
 * same three fields, so equal events hash alike.
 */
package transport;

import com.google.android.datatransport.Priority;

final class AutoEvent<T> extends Event<T> {
    private final Integer code;
    private final T payload;
    private final Priority priority;

    AutoEvent(Integer code, T payload, Priority priority) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
            }
        }
    }

    @Override
    public Integer code() {
        return this.code;
    }

    @Override
    public T payload() {
        return this.payload;
    }

    @Override
    public Priority priority() {
        return this.priority;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        else if (!(other instanceof Event)) {
            return false;
        } else {
            Event event = (Event)other;
            Integer i = this.code;
            // When the codes differ, this branch is empty and control falls through to return
            // false.
            if (i == null ? event.code() != null : !i.equals(event.code())) {
            } else if (this.payload.equals(event.payload())) {
                if (this.priority.equals(event.priority())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        Integer i = this.code;
        int hash = i == null ? 0 : i.hashCode();
        // Starts from 1000003 XOR the code hash, a null code giving 0, then multiplies by 1000003
        // and XORs in the payload hash, then the priority hash.
        return ((hash ^ 1000003) * 1000003 ^ this.payload.hashCode()) * 1000003 ^ this.priority.hashCode();
    }

    @Override
    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + '}';
    }
}
