package app.tpms.helper;

import android.content.Context;

import com.obdaza.DateChangedJobService;

/**
 * Schedules the date-changed job when TPMSService starts; the job reschedules itself after each run.
 */
public class TpmsTaskHelper {

    public TpmsTaskHelper(Context context) {
        DateChangedJobService.scheduleJob(context);
    }
}
