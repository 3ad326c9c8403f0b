package heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public class HeartBeatComponents {

    /**
     * Registers one anonymous HeartBeatConsumer instance under the HeartBeatConsumer type.
     */
    public static Component<?> createComponent() {
        return Component.intoSet(new HeartBeatConsumer() {}, HeartBeatConsumer.class);
    }

}
