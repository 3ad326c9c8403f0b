/*
 * Callback run by SubJob.finish with the job and whether it succeeded.
 */
package jobs;

public interface SubJobListener {
    void onSubJobFinished(SubJob subJob, boolean success);
}
