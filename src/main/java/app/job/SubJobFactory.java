package app.job;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.device.info.DeviceInfo;
import jobs.SubJob;
import jobs.SubJobListener;

/** The sub-job lists the schedulers run. */
public class SubJobFactory {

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
