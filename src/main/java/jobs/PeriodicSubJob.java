package jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Controls a job that should be done periodically
 * SharedPreference to record the last time the job was done.
 */
public abstract class PeriodicSubJob extends SubJob {

    private long mPeriod;         // Total time between jobs
    private String mTimeKey;    // Key used to record the last time
    private long delay;

    // Uses a default delay of 5 minutes.
    public PeriodicSubJob(SubJobListener listener, Context context, long period, String key) {
        this(listener, context, period, 300000L, key);

    }

    public PeriodicSubJob(SubJobListener listener, Context context, long period, long delay, String key) {
        super(listener, context);

        mPeriod = period;
        // The prefix keeps the key apart from other entries in the same preferences file: key
        // "config" is stored as "time_key_of_config".
        mTimeKey = "time_key_of_" + key;

        this.delay = delay;

    }

    @Override
    public boolean isReady() {
        SharedPreferences sp = context.getSharedPreferences(
                "shared_preference_of_obdaza",
                Context.MODE_PRIVATE);
        long currTime = System.currentTimeMillis();
        // 0 when the job has never finished successfully, so the interval is large and the job
        // runs.
        long lastTime = sp.getLong(mTimeKey, 0);
        long interval = currTime - lastTime;

        if (Obdaza.debug) {
            if (mTimeKey.contains("hola") || mTimeKey.contains("config")) {
                Log.i(TAG, "PeriodicSubJob timeToDoJob: mTimeKey = " + mTimeKey + ", interval = " + interval
                        + ", mPeroid = "+ mPeriod);
            }
        }

        if (interval < 0) { // recorded time lies in the future, run the job
            return true;
        }

        // delay lets the job run that much early. With a one-hour period and the 5-minute default,
        // it runs once more than 55 minutes have passed.
        return (interval + delay) > mPeriod;
    }

    @Override
    public void finish(boolean success) {
        super.finish(success);
        // Only success stores the time. A failed or skipped run keeps the old time, so the next
        // isReady measures from it again.
        if (success) {
            long currTime = System.currentTimeMillis();
            context.getSharedPreferences(
                    "shared_preference_of_obdaza",
                    Context.MODE_PRIVATE)
                    .edit().putLong(mTimeKey, currTime)
                    .apply();

            if (Obdaza.debug) {
                if (mTimeKey.contains("hola") || mTimeKey.contains("config")) {
                    Log.i(TAG, "PeriodicSubJob finish: mTimeKey = " + mTimeKey + ", currTime = " + currTime);
                }
            }
        }
    }


    /**
     * Removing the key makes the next isReady see a last time of 0, so the job runs as if it never
     * had.
     */
    public void resetTime() {

        if (Obdaza.debug) {
            Log.i(TAG, "PeriodicSubJob resetTime: mTimeKey = " + mTimeKey);
        }

        context.getSharedPreferences(
                "shared_preference_of_obdaza",
                Context.MODE_PRIVATE)
                .edit().remove(mTimeKey).apply();
    }

    /** True while no run time is stored, i.e. the job runs on the next pass. */
    public boolean isScheduled() {
        return !context.getSharedPreferences(
                "shared_preference_of_obdaza",
                Context.MODE_PRIVATE).contains(mTimeKey);
    }

    /** Makes the job run on the next pass. */
    public void schedule() {
        resetTime();
    }

}
