package app.task2;

import com.transsion.core.pool.b_2;

import app.image.ImageLoadListener;
import app.load.LoadRequest;
import app.load.LoadTask;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TaskScheduler {
    private b_2 pool;
    private List<LoadTask> pending;

    public TaskScheduler() {
        pool = com.transsion.core.pool.a_2.b();
        pending = Collections.synchronizedList(new LinkedList<>());
    }

    public void enqueue(LoadRequest r, ImageLoadListener l) {
        LoadTask t = new LoadTask(r, l);
        // Only requests whose options have a target are kept in pending, until the task has run,
        // but every task goes to the pool either way.
        if (r.getOptions().getTarget() != null) pending.add(t);
        pool.a(() -> {
            t.run();
            pending.remove(t);
        });
    }
}
