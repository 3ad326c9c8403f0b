package worker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The download module's worker: one thread, so store updates run in the order they are posted.
 */
public class WorkerPool {
    private static final WorkerPool instance = new WorkerPool();

    private final Executors2 executors = new Executors2();

    public static WorkerPool getInstance() {
        return instance;
    }

    public Executors2 getExecutors() {
        return executors;
    }

    public static class Executors2 {
        private final Executor worker = Executors.newSingleThreadExecutor();

        public Executor getWorker() {
            return worker;
        }
    }
}
