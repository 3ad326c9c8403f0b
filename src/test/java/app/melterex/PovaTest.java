package app.melterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.CheckBox;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.feature.PovaDialogService;
import com.obdaza.feature.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PovaTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Statics.reset(PovaManager.class, "instance");
        Statics.reset(RemoteConfigGetter.class, "listeners");
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).installPackage(settings);
    }

    private int mode() {
        return Settings.System.getInt(resolver, "tran_outdoor_boost_mode", -1);
    }

    private boolean posted() {
        return notification() != null;
    }

    private android.app.Notification notification() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification("tag_com.android.settings", 100);
    }

    @Test
    public void ultraPowerSuspendsAndRestoresTheMode() {
        Settings.System.putInt(resolver, "tran_outdoor_boost_mode", 1);
        PovaManager.getInstance().onServiceCreate(app);
        assertTrue(posted());

        Settings.Secure.putInt(resolver, "super_power_saving_mode", 1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, mode());
        assertFalse(posted());

        Settings.Secure.putInt(resolver, "super_power_saving_mode", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mode());
        assertTrue(posted());
    }

    @Test
    public void notificationActionTurnsTheModeOff() {
        Settings.System.putInt(resolver, "tran_outdoor_boost_mode", 1);
        PovaManager.getInstance().onServiceCreate(app);
        android.app.Notification n = notification();
        assertEquals(app.getString(R.string.pova_notification_button), n.actions[0].title.toString());
        app.sendBroadcast(new Intent("com.obdaza.pova_mode_off_action").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, mode());
        assertFalse(posted());
    }

    @Test
    public void autoWindowSetsBothAlarms() {
        PovaManager.getInstance().onServiceCreate(app);
        Settings.System.putString(resolver, "tran_outdoor_boost_mode_auto_time", "6:30-18:00");
        Settings.System.putInt(resolver, "tran_outdoor_boost_mode_auto", 1);
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        List<String> tags = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            tags.add(alarm.getTag());
        }
        assertTrue(tags.toString(), tags.contains("povaOn") && tags.contains("povaOff"));
    }

    @Test
    public void guideButtonsWriteTheSettings() {
        PovaManager.getInstance().onServiceCreate(app);
        Robolectric.buildService(PovaDialogService.class,
                new Intent(app, PovaDialogService.class).putExtra("command", "show")).create().startCommand(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(1, app.getSharedPreferences("shared_preference_of_obdaza", 0).getInt("povaGuideShowCount", 0));

        dialog.findViewById(com.obdaza.feature.R.id.dialog_positive_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, mode());
    }

    @Test
    public void guideCheckboxStopsTheGuide() {
        PovaManager.getInstance().onServiceCreate(app);
        Robolectric.buildService(PovaDialogService.class,
                new Intent(app, PovaDialogService.class).putExtra("command", "show")).create().startCommand(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_negative_button).performClick();
        android.content.SharedPreferences sp = app.getSharedPreferences("shared_preference_of_obdaza", 0);
        assertEquals(3, sp.getInt("povaGuideShowCount", 0));
        assertFalse(sp.getBoolean("povaGuideEnabled", true));
        assertEquals(-1, mode());
    }
}
