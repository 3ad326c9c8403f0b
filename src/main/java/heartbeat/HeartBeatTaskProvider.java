package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatTaskProvider {
    /**
     * Supplies the user agent string asynchronously through a Task.
     */
    Task<String> getUserAgentTask();
}
