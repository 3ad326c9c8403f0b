package heartbeat;

import components.ComponentEntry;

public class HeartBeatComponents {

    /**
     * Registers one anonymous HeartBeatMarker instance under the HeartBeatMarker type.
     */
    public static ComponentEntry<?> createComponent() {
        return ComponentEntry.forInstance(new HeartBeatMarker() {}, HeartBeatMarker.class);
    }

}
