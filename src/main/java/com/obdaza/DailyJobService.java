package com.obdaza;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import app.guard.AppService;
import app.job.SubJobFactory;

import app.offer.OfferOpenConfigUpdateJob;
import app.offer.OfferPrefs;

import cms.CmsConfigUpdateJob;

import jobs.Obdaza;
import jobs.SubJob;
import jobs.SubJobListener;

import app.device.info.BackgroundExecutor;

import app.remote2.ConfigUpdateTask;

import gardevan.GardeVanUpdateJob;

import java.util.ArrayList;
import java.util.List;

public class DailyJobService extends JobService implements SubJobListener {
    private final List<SubJob> subJobs = new ArrayList<>();
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        subJobs.add(new ConfigUpdateTask(this, context));
        subJobs.add(AppService.getInstance().createDataSource(this, context));
        if (OfferPrefs.isOpenEnabled(context)) {
            subJobs.add(new OfferOpenConfigUpdateJob(this, context));
        }
        subJobs.add(new GardeVanUpdateJob(this, context));
        subJobs.add(new CmsConfigUpdateJob(this, context));
        subJobs.addAll(SubJobFactory.createJobs(this, context));

        if (Obdaza.debug) {
            Log.i("DailyJobService", "DailyJobService onCreate: size = " + subJobs.size());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("DailyJobService", "onStart DailyJobService");
        jobParameters = params;
        synchronized (subJobs) {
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
    public boolean onStopJob(JobParameters params) {
        Log.i("DailyJobService", "onStop DailyJobService");
        return false;
    }

    @Override
    public void onSubJobFinished(SubJob subJob, boolean result) {
        synchronized (subJobs) {
            boolean removeResult = subJobs.remove(subJob);
            if (Obdaza.debug) {
                Log.i("DailyJobService", "DailyJobService onSubJobFinished remove: "
                        + subJob + ", size = " + subJobs.size());
            }

            if (removeResult && subJobs.size() == 0) {
                Log.i("DailyJobService", "jobFinished cause no running subjob ");
                jobFinished(jobParameters, false);
                System.gc();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
