/*
 * Runs one job behind a readiness check and reports the outcome to an optional listener. run2
 * calls doJob when isReady allows and finishes with true unless doJob already called finish;
 * otherwise it finishes with false.
 */
package jobs;

import android.content.Context;
import android.util.Log;

public abstract class SubJob {

    public static String TAG = "SubJob";

    protected Context context;
    private SubJobListener listener;
    /**
     * Stays null until finish runs and is never cleared, so a later run2 on the same object adds
     * no automatic finish(true).
     */
    private Boolean result = null;

    public SubJob(SubJobListener listener, Context context) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Before doJob(), check now is it the right time to do this job.
     */
    public boolean isReady() {
        return true;
    }

    public abstract void doJob();

    public void run2() {
        if (isReady()) {
            doJob();
            if (result == null) {
                finish(true);
            }
        } else {
            Log.i(TAG, this.getClass().getSimpleName() + " not ready.");
            finish(false);
        }
    }

    public void finish(boolean success) {
        result = success;
        if (null != listener) {
            listener.onSubJobFinished(this, success);
        }
    }
}
