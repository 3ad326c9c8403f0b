package heartbeat;

import async.AsyncValue;

public interface HeartBeatTaskProvider {
    /**
     * Supplies the user agent string asynchronously through an AsyncValue.
     */
    AsyncValue<String> getUserAgentTask();
}
