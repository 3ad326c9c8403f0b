package app.external;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One subscribed event of a package: "type" or "type:value", where the value may hold several
 * '|'-separated choices. Two events are equal when type and value are.
 */
public class Event {
    private final String eventType;
    private final String value;
    private final int origin;
    private final int priority;
    private boolean fromBackground;
    private String packageName;
    private long subscribeTime;
    private long lastTriggerTime;

    public Event(String event, int origin, boolean fromBackground) {
        this(event, origin, fromBackground, 100);
    }

    public Event(String event, int origin, boolean fromBackground, int priority) {
        this.eventType = eventTypeOf(event);
        this.value = valueOf(event);
        this.origin = origin;
        this.fromBackground = fromBackground;
        this.priority = priority;
        this.subscribeTime = System.currentTimeMillis();
    }

    public Event(JSONObject object) {
        this.eventType = object.optString("type");
        this.value = object.optString("value");
        this.origin = object.optInt("origin");
        this.priority = object.optInt("priority", 100);
        this.fromBackground = object.optBoolean("background");
        this.packageName = object.optString("package", null);
        this.subscribeTime = object.optLong("subscribeTime");
        this.lastTriggerTime = object.optLong("lastTriggerTime");
    }

    public static String eventTypeOf(String event) {
        if (event == null) {
            return "";
        }
        int index = event.indexOf(':');
        return index < 0 ? event : event.substring(0, index);
    }

    private static String valueOf(String event) {
        if (event == null) {
            return "";
        }
        int index = event.indexOf(':');
        return index < 0 ? "" : event.substring(index + 1);
    }

    public String getEventType() {
        return eventType;
    }

    public String getValue() {
        return value;
    }

    public String getFullEvent() {
        return TextUtils.isEmpty(value) ? eventType : eventType + ":" + value;
    }

    public int getPriority() {
        return priority;
    }

    public int getOrigin() {
        return origin;
    }

    public boolean isFromBackground() {
        return fromBackground;
    }

    public void setFromBackground(boolean fromBackground) {
        this.fromBackground = fromBackground;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getSubscribeTime() {
        return subscribeTime;
    }

    public long getLastTriggerTime() {
        return lastTriggerTime;
    }

    /**
     * True when the incoming event has this type and either side has no value, or the incoming
     * value is one of the subscribed choices. A match stamps the trigger time.
     */
    public boolean matches(String event) {
        if (!eventType.equals(eventTypeOf(event))) {
            return false;
        }
        String incoming = valueOf(event);
        boolean hit = TextUtils.isEmpty(value) || TextUtils.isEmpty(incoming);
        if (!hit) {
            for (String choice : value.split("\\|")) {
                if (choice.equals(incoming)) {
                    hit = true;
                    break;
                }
            }
        }
        if (hit) {
            lastTriggerTime = System.currentTimeMillis();
        }
        return hit;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", eventType);
            object.put("value", value);
            object.put("origin", origin);
            object.put("priority", priority);
            object.put("background", fromBackground);
            object.put("package", packageName);
            object.put("subscribeTime", subscribeTime);
            object.put("lastTriggerTime", lastTriggerTime);
        } catch (Exception e) {
        }
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }
        Event other = (Event) o;
        return eventType.equals(other.eventType) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return eventType.hashCode() * 31 + value.hashCode();
    }
}
