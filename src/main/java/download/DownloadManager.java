/*
 * Schedules download tasks through a running queue capped at maxTaskNumber and a waiting queue,
 * and hands them to the shared DownloadService for network work and record keeping. Every state
 * change goes through updateTaskState, which sets the state on the task and reports it to the
 * service. On FINISHED, FAILED or a pause it also frees the slot so startNextWaitingTask can
 * launch a waiting task. Queue membership is tested with equals, so a different object equal to a
 * queued task counts as that task.
 */
package download;

import com.plugin.strategy.common.DownloadState;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import app.download.task.DownloadApkTask;
import app.download.task.DownloadTask;
import app.download.task.ImageDownloadTask;

import static util.Logger2.debug;
import static util.Logger2.info;

public class DownloadManager {


    private static final String TAG = "a";

    private String name;
    /**
     * startTask and startNextWaitingTask launch a task only while fewer than this many run, so
     * with 1 a second task waits.
     */
    private int maxTaskNumber  = 1;

    private DownloadService engine;

    private LinkedBlockingQueue<DownloadTask> runningQueue = new LinkedBlockingQueue<>();
    /**
     * Without a comparator, poll returns the least task by DownloadTask's natural ordering, not
     * the earliest added.
     */
    private PriorityBlockingQueue<DownloadTask> waitingQueue = new PriorityBlockingQueue<>();

    public DownloadManager(String name){
        this.name = name;
        this.engine = DownloadService.getInstance();
    }

    @Override
    public String toString() {
        return "DownloadManager{" +
                "maxTaskNumber=" + maxTaskNumber +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Skipped for a task equal to one already running, so no duplicate enters the queue and no
     * second state report is sent.
     */
    private void addRunningTask(DownloadTask task) {
        if (!runningQueue.contains(task)) {
            updateTaskState(task, DownloadState.DOWNLOADING);
            runningQueue.offer(task);
            debug(TAG, "TPMS addRunningTask runningQueue = " + runningQueue);
        }
    }

    private void addWaitingTask(DownloadTask task) {
        if (!waitingQueue.contains(task)) {
            updateTaskState(task, DownloadState.WAITING);
            waitingQueue.offer(task);
            debug(TAG, "addWaitingTask waitingQueue = " + waitingQueue);
        }
    }

    private void downloadApk(DownloadApkTask task) {
        debug(TAG, "DownloadManager apkDownload");
        engine.downloadApk(task);
    }

    private void downloadPatch(ImageDownloadTask task) {
        engine.downloadPatch(task);
    }

    private void forwardToEngine(DownloadTask task) {
        engine.reportTaskResult(task);
    }

    private boolean isRunningTask(DownloadTask task) {
        return runningQueue.contains(task);
    }

    private boolean isWaitingTask(DownloadTask task) {
        return waitingQueue.contains(task);
    }

    /**
     * resume() runs before the hand-off; a task of neither subclass is resumed but never sent to
     * the engine.
     */
    private void dispatchTask(DownloadTask task) {
        task.resume();
        if (task instanceof DownloadApkTask) {
            downloadApk((DownloadApkTask) task);
        } else if (task instanceof ImageDownloadTask) {
            downloadPatch((ImageDownloadTask) task);
        }
    }

    private void removeRunningTask(DownloadTask task) {
        if (runningQueue.contains(task)) {
            runningQueue.remove(task);
            debug(TAG, "TPMS removeRunningTask task = " + task.getUrl());
        }
    }

    private void removeWaitingTask(DownloadTask task) {
        if (waitingQueue.contains(task)) {
            waitingQueue.remove(task);
            debug(TAG, "removeWaitingTask task = " + task.getUrl());
        }
    }

    private void launchTask(DownloadTask task) {
        task.prepare();
        updateTaskState(task, DownloadState.DOWNLOADING);
        addRunningTask(task);
        dispatchTask(task);
    }

    /**
     * Does nothing while the queue is full or nothing waits; with maxTaskNumber 1 and one task
     * running, the waiting task stays queued.
     */
    private void startNextWaitingTask() {
        if (runningQueue.size() < maxTaskNumber) {
            DownloadTask next = waitingQueue.poll();
            if (next != null) {
                launchTask(next);
            }
        }
    }

    private void clearEngineCache(DownloadTask task) {
        engine.notifyEvent(task.getTag());
    }

    private void releaseTask(DownloadTask task) {
        engine.reportTaskPaused(task);
    }

    private void notifyEngineStopped(DownloadTask task) {
        engine.reportTaskFinished(task);
    }


    /**
     * FINISHED and FAILED report completion, leave the running queue and promote a waiting task;
     * DOWNLOADING and WAITING send the task to the service to insert or update; PAUSE leaves both
     * queues and records the pause. Any other state is only set on the task.
     */
    private void updateTaskState(DownloadTask task, DownloadState state) {
        info(TAG, "updateTaskState ======== task = " + task.getUrl() + ", state = " + state.name());
        task.setState(state);
        switch (state) {
            case FINISHED:
                notifyEngineStopped(task);
                removeRunningTask(task);
                startNextWaitingTask();
                break;
            case DOWNLOADING:
                forwardToEngine(task);
                break;

            case FAILED:
                notifyEngineStopped(task);
                removeRunningTask(task);
                startNextWaitingTask();
                break;

            case PAUSE:
                // A paused task may sit in either queue, so both are checked.
                if (isRunningTask(task)) removeRunningTask(task);
                if (isWaitingTask(task)) removeWaitingTask(task);
                releaseTask(task);
                break;

            case WAITING:
                forwardToEngine(task);
                break;
            default:
                break;
        }
    }


    public void cancelTask(DownloadTask task) {
        cancelTaskWithCleanup(task, false);
    }


    /**
     * Pausing first cancels the engine's download by tag and records the pause. The freed slot is
     * then handed to a waiting task.
     */
    public void cancelTaskWithCleanup(DownloadTask task, boolean includeFile) {
        // The PAUSE state has already taken the task out of both queues, so these removals find
        // nothing unless it was queued again.
        pauseTask(task);
        removeRunningTask(task);
        removeWaitingTask(task);

        task.cancel();
        // The downloaded file is removed only when includeFile is true; cancelTask passes false.
        if (includeFile) {
            task.deleteFile();
        }

    }

    public void markFinished(DownloadTask task) {
        updateTaskState(task, DownloadState.FINISHED);
    }

    public void markFailed(DownloadTask task) {
        updateTaskState(task, DownloadState.FAILED);
    }


    public String getName() {
        return name;
    }

    /**
     * Also works for a task in neither queue: the removals are skipped, but the pause is still
     * reported and the engine still cancels by tag.
     */
    public void pauseTask(DownloadTask task) {

        updateTaskState(task, DownloadState.PAUSE);

        clearEngineCache(task);
        task.pause();
        startNextWaitingTask();
    }

    /**
     * The service drops a progress report that arrives within a second of the previous one.
     */
    public void syncTask(DownloadTask task) {
        engine.reportTaskProgress(task);
    }

    // DownloadManager will start the task
    public void startTask(DownloadTask task) {

        task.prepare();
        // Set before any branch, so a task that ends up waiting also holds this manager.
        task.setDownloadManager(DownloadManager.this);

        info(TAG, "TPMS startTask, isRunningTask = " + isRunningTask(task)
                + ", isWaitingTask(task) = " + isWaitingTask(task)
                + ", runningQueue.size() = " + runningQueue.size()         + ".............. task = "+ task
                + ", hashCode = " + task.hashCode());

        if (isRunningTask(task)) { // Already in the running list, just update the caller's listener instance.

            // The queued object is equal but may be a different instance, so only the caller's
            // listener is copied onto it.
            for (DownloadTask dt : runningQueue) {
                if (task.equals(dt)) {
                    dt.setListener(task.getListener());
                    break;
                }
            }
            debug(TAG, " TPMS DownloadManager task is in the running update listener");


        } else if (isWaitingTask(task)) { //Already in the waiting list, remove the old instance and re-add it.
            // Removing and re-adding puts the caller's instance in the queue and reports the
            // WAITING state again.
            removeWaitingTask(task);
            addWaitingTask(task);
            debug(TAG, " TPMS DownloadManager task is in the wait queue,remove and re-add");

        } else if (runningQueue.size() < maxTaskNumber) {   // brand-new task, just do it.
            debug(TAG, " TPMS DownloadManager is a new task, start download");

            launchTask(task);

        } else {       // Too much running tasks, put current task in waiting list.
            addWaitingTask(task);
            debug(TAG, " TPMS DownloadManager is a new task, add to wait queue");
        }
    }

}
