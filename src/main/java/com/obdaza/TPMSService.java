package com.obdaza;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obdaza.cloudControl.RemoteConfigGetter;
import com.obdaza.remote.RemoteManager;
import com.prirabex.PriraBex;
import com.transsion.service.HolaPersistentService;

import app.tpms.update.UpdateManager2;

import app.guard.AppService;
import app.guard.SystemUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import app.job.OfferOpenJob;

import app.privovan.NotiCenterManager;
import app.privovan.NotiCenterManager2;
import app.privovan.PrivoVanManager;

import jobs.InitializableService;

import app.tpms.helper.TpmsAlarmHelper;
import app.tpms.helper.TpmsTaskHelper;

import app.snapshot.SnapshotController;
import app.share.ShareSortManager;
import app.tpms.config.ConfigUpdateService;
import app.remote2.RemoteConfigManager;
import cms.CmsConfigManager;
import app.external.ExternalMainManager;
import app.external.EventManager;
import app.remote.RemoteManager2;
import jobs.Obdaza;
import mqtt.MqttManager;
import audiolink.AudioLinkBinder;
import app.device.info.BackgroundExecutor;
import app.melterex.PovaManager;
import app.uep.UepManager;
import app.offer.NetworkChangeManager;
import app.offer.OfferPrefs;
import app.keepalive2.TpmsService;
import app.whitelist.ThunderbackWhitelist;

public class TPMSService extends HolaPersistentService {

    private final String tag = "TPMSService";
    private final List<InitializableService> services = new ArrayList<>();

    private void initSubsystems() {
        new TpmsAlarmHelper(this);
        new TpmsTaskHelper(this);
        new ThunderbackWhitelist(this);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("\nPLATFORM_SDK_VERSION === "
                + app.guard.AppService.defaultMode);

        writer.println("\n------------------------------------------------------");

        int ix = 0;
        while (ix < args.length) {
            String arg = args[ix];
            if (arg == null || arg.length() <= 0 || arg.charAt(0) != '-') {
                break;
            }
            // 指向下一个参数
            ix++;

            if ("-hola".equals(arg)) {
                AppService.getInstance().dump(writer);
            }
            if ("-external".equals(arg)) {
                EventManager.getInstance().dump(writer);
            }
            if ("-remote".equals(arg) && args.length > ix) {
                writer.println("\n" + RemoteConfigGetter.getConfig(this, args[ix]));
                ix++;
            }
            if ("-debug".equals(arg) && args.length > ix) {
                if ("enable".equals(args[ix])) {
                    Obdaza.debug = true;
                    MqttManager.debug = true;
                    RemoteManager2.get().setRemoteDebug(true);
                } else if ("disable".equals(args[ix])) {
                    Obdaza.debug = false;
                    MqttManager.debug = false;
                    RemoteManager2.get().setRemoteDebug(false);
                }
                ix++;
            }
            if ("-RemoteCfgTest".equals(arg)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.obdaza", "com.obdaza.RemoteConfigTestActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            if ("-offer_track".equals(arg)) {
                writer.println("\n Start upload cms track....");
                new OfferOpenJob(null, this).doJob();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long time = SystemClock.elapsedRealtime();
        services.add(RemoteManager.getInstance());
        services.add(TpmsService.getInstance());
        services.add(AppService.getInstance());
        AppService.getInstance().setDelegate(TpmsService.getInstance());
        services.add(ExternalMainManager.getInstance());
        services.add(UpdateManager2.getInstance());
        services.add(ConfigUpdateService.getInstance());
        services.add(RemoteConfigManager.getInstance());
        services.add(ShareSortManager.getInstance());
        if (OfferPrefs.isOpenEnabled(getApplicationContext())) {
            services.add(NetworkChangeManager.getInstance());
        }
        services.add(CmsConfigManager.getInstance());
        if (SystemUtils.isNotifyCenterSupported()) {
            services.add(NotiCenterManager.getInstance());
            services.add(NotiCenterManager2.getInstance());
        }
        services.add(PrivoVanManager.getInstance());
        if (PovaManager.getInstance().isMelteRexSupported()) {
            services.add(PovaManager.getInstance());
        }
        services.add(UepManager.getInstance());
        for (InitializableService service : services) {
            if (!service.isInitialized()) {
                service.onServiceCreate(getApplicationContext());
            }
        }
        AppService.getInstance().start();
        PriraBex.init(this, true);
        AudioLinkBinder.init(getApplication());
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                initSubsystems();
                if (!OfferPrefs.isOpenEnabled(getApplicationContext())) {
                    try {
                        File file =
                                new File(getDataDir(), "shared_prefs/network_change_records.xml");
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        SnapshotController.getInstance().registerReceiver(this);
        Log.i(tag, "onCreate costTime = " + (SystemClock.elapsedRealtime() - time)
                + ", this = " + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "onDestroy this = " + this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
