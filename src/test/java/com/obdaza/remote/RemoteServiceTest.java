package com.obdaza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import control.KeepAliveListener;
import debug.DebugFlags;
import testsupport.Statics;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> local = new ArrayList<>();

    private void listen(String action) {
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction() + (intent.hasExtra("external_event") ? ":" + intent.getStringExtra("external_event") : ""));
            }
        }, new IntentFilter(action));
    }

    @Test
    public void bootAttachesModules() {
        Statics.reset(app.external.EventManager.class, "instance");
        Statics.reset(LocalBroadcastManager.class, "mInstance");
        // a system app whose event service asks for "screen_on"
        PackageInfo sys = new PackageInfo();
        sys.packageName = "com.example.sys";
        sys.applicationInfo = new ApplicationInfo();
        sys.applicationInfo.packageName = sys.packageName;
        sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(application.getPackageManager()).installPackage(sys);
        ComponentName cn = new ComponentName(sys.packageName, "com.example.sys.EventService");
        Bundle meta = new Bundle();
        meta.putString("event", "screen_on");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(cn).metaData = meta;
        shadowOf(application.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("com.transsion.tpms.action.EVENT"));

        assertSame(RemoteManager.getInstance(), app.remote.RemoteManager2.get());
        RemoteManager.getInstance().onServiceCreate(application);
        // EventManager is attached: its receiver hears the local broadcasts the main process relays
        assertTrue(LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("topic_message_arrived")));
        RemoteManager.getInstance().onKeepAliveTrigger(2, 60);
        // an external event reaches the app's event service
        RemoteManager.getInstance().sendExternalEvent("screen_on");
        Statics.waitFor(() -> shadowOf(application).peekNextStartedService() != null
                && new File(application.getFilesDir(), "external/com.example.sys").exists());
        assertEquals("screen_on", shadowOf(application).getNextStartedService().getStringExtra("event"));
    }

    @Test
    public void remoteServiceBinder() throws Exception {
        IBinder binder = Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent());
        IRemoteService service = (IRemoteService) binder.queryLocalInterface("com.obdaza.remote.IRemoteService");
        listen("local_config_updated_action");
        listen("com.example.EVENT");

        // keep-alive fan-out: the listener registered through app.remote.RemoteObserver gets it
        List<String> alive = new ArrayList<>();
        KeepAliveListener listener = (type, value) -> alive.add(type + "/" + value);
        assertSame(RemoteObserver.getInstance(), app.remote.RemoteObserver.get());
        app.remote.RemoteObserver.get().registerAliveStatusListener(listener);
        // over the binder, as another process calls it
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.obdaza.remote.IRemoteService");
        data.writeInt(2);
        data.writeInt(600);
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0));
        reply.readException();
        assertEquals(List.of("2/600"), alive);
        RemoteObserver.getInstance().unRegisterAliveStatusListener(listener);

        service.sync();
        service.handleIntent(new Intent("com.example.EVENT").putExtra("external_event", "screen_on"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("local_config_updated_action", "com.example.EVENT:screen_on"), local);

        service.setRemoteDebug(true);
        assertTrue(DebugFlags.enabled);
        service.setRemoteDebug(false);
        service.reset();
    }

    @Test
    public void mainServiceBinder() throws Exception {
        assertSame(MainManager.getInstance(), app.remote.MainManager.get());
        MainManager.contextInit(application);
        IMainService service = (IMainService) Robolectric.buildService(MainService.class).create().get()
                .onBind(new Intent()).queryLocalInterface("com.obdaza.remote.IMainService");
        Uri uri = Settings.Global.getUriFor("zen_mode");
        service.registerContentObserver(uri);
        assertEquals(1, shadowOf(application.getContentResolver()).getContentObservers(uri).size());
        service.unregisterContentObserver();
        assertEquals(0, shadowOf(application.getContentResolver()).getContentObservers(uri).size());
        service.setTargetLaunchApps("com.launcher", "com.a,com.b");
    }
}
