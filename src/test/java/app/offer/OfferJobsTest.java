package app.offer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Map;

/** Offer: the network change records kept while offer is open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfferJobsTest {

    @Test
    public void networkChangeManagerRecordsEachDefaultNetworkChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkChangeManager.getInstance().onServiceCreate(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            Thread.sleep(2);
            callback.onLost(network);
        }
        Map<String, ?> records = app.getSharedPreferences("network_change_records", 0).getAll();
        assertEquals(2, records.size());
        assertEquals(NetworkChangeManager.getNetworkType(app), records.values().iterator().next());
    }
}
