// Stand-in for the vendor thread-pool SDK (com.transsion.core.pool): b_2.a(Runnable) runs the task on a small pool.
package com.transsion.core.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b_2 {
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "core-pool");
        thread.setDaemon(true);
        return thread;
    });

    public void a(Runnable task) {
        executor.execute(task);
    }
}
