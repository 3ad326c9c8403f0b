/*
 * Job service that hands its pending sub-jobs to BackgroundExecutor and reports the job finished
 * once the last one calls back. The subJobs list is shared by onStartJob and onSubJobFinished, and
 * both lock on the list itself.
 */
package com.obdaza.remote;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jobs.SubJob;
import jobs.SubJobListener;

import app.device.info.BackgroundExecutor;

public class RemoteJobService extends JobService implements SubJobListener {

    private List<SubJob> subJobs = new ArrayList<>();
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("Acme", "onStart RemoteJobService");
        // Kept for jobFinished, which needs the parameters of the running job.
        jobParameters = params;
        synchronized (subJobs) {
            if (subJobs.isEmpty()) {
                // Returning false tells the scheduler that no work is running, so no jobFinished
                // call is expected.
                return false;
            }
            for (SubJob subJob : subJobs) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Sub-jobs run on the executor, so this loop only schedules them and
                        // onStartJob returns true right away.
                        subJob.run2();
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("Acme", "onStop RemoteJobService");
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }

    @Override
    public void onSubJobFinished(SubJob subJob, boolean timeout) {
        synchronized (subJobs) {
            // Removal and the size check happen under one lock, so only the call that empties the
            // list reports completion. For example, with two sub-jobs, the first finish leaves
            // one, and the second triggers jobFinished.
            subJobs.remove(subJob);
            Log.i("Acme", "RemoteJobService onSubJobFinished" + subJob);
            if (subJobs.size() == 0) {
                Log.i("Acme", "RemoteJobService jobFinished cause no running subjob");
                // false asks for no reschedule.
                jobFinished(jobParameters, false);
            }
        }
    }
}
