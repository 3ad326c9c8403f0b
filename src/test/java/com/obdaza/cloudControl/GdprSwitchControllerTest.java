package com.obdaza.cloudControl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import app.store.FileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** GDPR switch: the cloud timeout against the days since first boot sets the supreme switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GdprSwitchControllerTest {

    @Test
    public void gdprTimeoutSetsTheSupremeSwitch() throws Exception {
        Keys.set();
        Application app = RuntimeEnvironment.getApplication();
        Context context = app;
        context.getSharedPreferences("shared_preference_of_obdaza", 0).edit()
                .putLong("KEY_OF_FIRST_BOOT_TIME", System.currentTimeMillis() - 10L * 86400000L).commit();
        new FileStore(app, "OSFeature").write("{\"version\":1,\"list\":[{\"name\":\"com_obdaza_gdpr_timeout\",\"value\":\"7\"}]}");
        new GdprSwitchController(null, context).run2();
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), "os_supreme_user_experience", -1));
        RemoteConfigGetter.onConfigChanged("com_obdaza_gdpr_timeout", "7", "30");
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), "os_supreme_user_experience", -1));
    }

}
