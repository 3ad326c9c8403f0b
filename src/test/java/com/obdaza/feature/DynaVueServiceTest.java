package com.obdaza.feature;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DynaVueServiceTest {

    @Test
    public void initComponentsDisablesTheTileWithoutTheSysfsNode() {
        Application app = RuntimeEnvironment.getApplication();
        DynaVueService.initComponents(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DynaVueService.class)));
    }

    @Test
    public void ledLightingSuspendsTheModeAndARefreshRestoresIt() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, "os_super_mecha_mode", 1);
        Settings.Global.putInt(resolver, "tran_led_lighting_led_on", 1);
        DynaVueService service = Robolectric.buildService(DynaVueService.class).create().get();
        service.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
        assertEquals(0, Settings.Global.getInt(resolver, "os_super_mecha_mode", -1));

        // a click while lit changes nothing
        service.onClick();
        assertEquals(0, Settings.Global.getInt(resolver, "os_super_mecha_mode", -1));

        Settings.Global.putInt(resolver, "tran_led_lighting_led_on", 0);
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertEquals(1, Settings.Global.getInt(resolver, "os_super_mecha_mode", -1));

        // without the ROM's ActivityManager.hookDisturbStatus a click leaves mode and tile as they are
        service.onClick();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertEquals(1, Settings.Global.getInt(resolver, "os_super_mecha_mode", -1));
    }
}
