/*
 * Value type that pairs a user agent string with a list of used date strings; create returns the
 * generated implementation, which rejects null arguments.
 */
package heartbeat;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class HeartBeatResult {

    public static HeartBeatResult create(String userAgent, List<String> usedDates) {
        return new AutoValue_HeartBeatResult(userAgent, usedDates);
    }

    public abstract List<String> getUsedDates();

    public abstract String getUserAgent();

}
