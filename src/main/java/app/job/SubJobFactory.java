package app.job;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.device.info.DeviceInfo;
import app.offer.OfferPrefs;
import jobs.SubJob;
import jobs.SubJobListener;

/** The sub-job lists the schedulers run. */
public class SubJobFactory {

    /** The periodic sub-jobs: DailyJobService runs them hourly, DateChangedJobService at midnight. */
    public static List<SubJob> createJobs(SubJobListener listener, Context context) {
        List<SubJob> jobs = new ArrayList<>();
        jobs.add(new UsageStatsSubJob(listener, context));
        jobs.add(new DualUsageJob(listener, context));
        jobs.add(new DeviceActiveJob(listener, context));
        jobs.add(new EventsUploadJob(listener, context));
        jobs.add(new DefaultAppJob(listener, context));
        jobs.add(new FunctionStatusJob(listener, context));
        jobs.add(new SettingsReporter(listener, context));
        jobs.add(new GaidJob(listener, context));
        if (OfferPrefs.isOpenEnabled(context)) {
            jobs.add(new OfferOpenJob(listener, context));
        }
        return jobs;
    }

    /** Run once when the tracker starts. CleanFileJob only on OS versions below 7. */
    public static List<SubJob> createNotifyJobs(SubJobListener listener, Context context) {
        List<SubJob> jobs = new ArrayList<>();
        jobs.add(new DeviceActiveJob(listener, context));
        jobs.add(new GaidJob(listener, context));
        jobs.add(new EventsUploadJob(listener, context));
        if (DeviceInfo.getOsVersionMajor() < 7) {
            jobs.add(new CleanFileJob(listener, context));
        }
        return jobs;
    }
}
