package com.obdaza;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.job.SubJobFactory;

import jobs.SubJob;
import jobs.SubJobListener;

import app.device.info.BackgroundExecutor;
import app.device.info.DeviceInfo;

/**
 * 日期变更闹钟
 */
public class DateChangedJobService extends JobService implements SubJobListener {
    private List<SubJob> subJobs = new ArrayList<>();
    private JobParameters jobParameters;

    /**
     * 安排下一次日期变更任务
     */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        JobInfo networkJob = jobScheduler.getPendingJob(-20000);

        if (networkJob != null) {
            Log.i("Obdaza", "networkJob.getService().getClassName() = "
                    + networkJob.getService().getClassName() + " "
                    + DateChangedJobService.class.getName());
        }

        if (networkJob == null || !networkJob.getService().getClassName()
                .equals(DateChangedJobService.class.getName())) {
            JobInfo.Builder builder = new JobInfo.Builder(-20000,
                    new ComponentName(context.getPackageName(),
                            DateChangedJobService.class.getName())
            );

            // 从当前时间到下一个00:00
            long millisUntilNextMidnight = DeviceInfo.millisUntilNextMidnight();

            builder.setMinimumLatency(millisUntilNextMidnight);
            // 到了截止时间即使条件未满足也要run
            builder.setOverrideDeadline(millisUntilNextMidnight);

            Log.i("Obdaza", "Schedule job do after " + millisUntilNextMidnight);
            jobScheduler.schedule(builder.build());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // 重新调度一次，保证下一次可以run
        scheduleJob(this);
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("Obdaza", "DateChangedJobService onStartJob");
        jobParameters = params;
        synchronized (subJobs) {
            subJobs.addAll(SubJobFactory.createJobs(this, getApplicationContext()));
            for (SubJob subJob : subJobs) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        subJob.run2();
                    }
                });
            }
        }
        return true;
    }

    @Override
    public void onSubJobFinished(SubJob subJob, boolean result) {
        synchronized (subJobs) {
            if (subJobs.remove(subJob) && subJobs.size() == 0) {
                jobFinished(jobParameters, false);
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("Obdaza", "DateChangedJobService onStopJob");
        return false;
    }
}
