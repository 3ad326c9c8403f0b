package app.dcs.jobs;

import android.content.Context;
import android.os.Bundle;

import com.transsion.dataservice.util.DCSUtils;

import jobs.SubJob;
import jobs.SubJobListener;
import tracking.EventBuilder;

/**
 * At tracker start: the network the device is on now ("net_state"), the starting point of the
 * net_duration periods DCSReceiver reports on each change.
 */
public class NetDurationSubJob extends SubJob {

    public NetDurationSubJob(SubJobListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public void doJob() {
        Bundle bundle = new Bundle();
        bundle.putInt("net", DCSUtils.getNetworkType(context).ordinal());
        bundle.putString("start_hour", DCSUtils.formatTime("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
        new EventBuilder("net_state", 9999).c(bundle, null).b();
    }
}
