package push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.store.FileStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> local = new ArrayList<>();

    @Before
    public void setUp() {
        com.obdaza.cloudControl.Keys.set();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction() + (intent.hasExtra("cloudVersion") ? "=" + intent.getStringExtra("cloudVersion") : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("cloud_sync"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("local_config_updated_action"));
    }

    @Test
    public void messagesAndClientId() {
        PushReceiver.handleMessage(app, 1, "{\"cloudVersion\":\"12\"}");
        PushReceiver.handleSdkInitSuccess(app, "client-42", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cloud_sync={\"cloudVersion\":\"12\"}", "cloud_sync=clientIdInit"), local);
        assertEquals("client-42", app.getSharedPreferences("shared_preference_of_obdaza", Context.MODE_PRIVATE)
                .getString("KEY_OF_CLIENT_ID", null));

        // an OS config pushed with its data: stored and announced
        local.clear();
        PushReceiver.handleMessage(app, 2, "{\"source\":\"osconfig\",\"status\":200,\"message\":\"ok\",\"data\":"
                + "\"{\\\"upgrade\\\":\\\"yes\\\",\\\"version\\\":3,\\\"list\\\":[{\\\"name\\\":\\\"k1\\\",\\\"value\\\":\\\"v1\\\"}]}\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new FileStore(app, "OSFeature").read().contains("k1"));
        assertEquals(List.of("local_config_updated_action"), local);
    }
}
