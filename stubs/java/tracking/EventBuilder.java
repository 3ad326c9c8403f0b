// Stand-in for the vendor analytics SDK's event builder (obfuscated names c = params, b = send, as
// the callers use them). Sends through the com.transsion.ga.f_2 stand-in, which records in memory.
package tracking;

import android.os.Bundle;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.f_2;

public class EventBuilder {
    private final String name;
    private final long tid;
    private final TrackData data = new TrackData();

    public EventBuilder(String name, long tid) {
        this.name = name;
        this.tid = tid;
    }

    /** Adds the bundle's values. */
    public EventBuilder c(Bundle params, Object extra) {
        if (params != null) data.getBundle().putAll(params);
        return this;
    }

    /** Sends the event. */
    public void b() {
        f_2.H((int) tid).d0(name, data, tid);
    }
}
