/*
 * Holds one MessagingClientEvent for serialization as a protobuf message. The @Protobuf annotation
 * maps getEvent to field tag 1, and encode hands this object to ProtoEncoderDoNotUse to produce
 * the bytes. Instances come from the Builder, whose event starts as null.
 */
package messaging.event;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.ProtoEncoderDoNotUse;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class MessagingEvent {
    private static final MessagingEvent DEFAULT_INSTANCE = new Builder().build();

    private final MessagingClientEvent event;

    MessagingEvent(MessagingClientEvent event) {
        this.event = event;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag = 1)
    public MessagingClientEvent getEvent() {
        return event;
    }

    public byte[] encode() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    public static final class Builder {
        private MessagingClientEvent event = null;

        Builder() {
        }

        public MessagingEvent build() {
            return new MessagingEvent(event);
        }

        public Builder setEvent(MessagingClientEvent event) {
            this.event = event;
            return this;
        }
    }
}
