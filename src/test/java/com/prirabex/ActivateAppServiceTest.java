package com.prirabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;

import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import cloud.CloudServers;
import device.PartnerStateManager;
import okhttp3.mockwebserver.RecordedRequest;
import partner.api.ApiUrls;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivateAppServiceTest {
    private static final int CLIENT_UID = 10123;
    private CloudServers cloud;
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private IActivateAppService service;

    private final IActiveListener listener = new IActiveListener.ActiveListenerStub() {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public void onActivated() {
            results.add("activated");
        }

        @Override
        public void onError(int errorCode, String message) {
            results.add(errorCode + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // the partner server's stand-in: it refuses every activation
        System.setProperty("cloud.mqttPort", "0");
        cloud = CloudServers.start(Files.createTempDirectory("answers").toFile());
        System.clearProperty("cloud.mqttPort");
        ApiUrls.activateUrl = System.getProperty("partner.baseUrl") + "/partner/activate";
        ApiUrls.configUrl = System.getProperty("partner.baseUrl") + "/partner/config";

        Application app = RuntimeEnvironment.getApplication();
        PriraBex.initContext(app);
        PartnerStateManager.getInstance().setRomVersion(1);
        PartnerStateManager.getInstance().setDeviceFlags(0x2);

        PackageInfo client = new PackageInfo();
        client.packageName = "com.client";
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        client.signingInfo = signing;
        shadowOf(app.getPackageManager()).installPackage(client);
        shadowOf(app.getPackageManager()).setPackagesForUid(CLIENT_UID, "com.client");

        service = (IActivateAppService) Robolectric.buildService(ActivateAppService.class).create().get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void activationRefusedByServerAndLocalChecks() throws Exception {
        ShadowBinder.setCallingUid(CLIENT_UID);
        service.activate("com.client", 0x2, listener);
        assertEquals("403 activation refused", results.poll(10, TimeUnit.SECONDS));
        RecordedRequest request = cloud.requests.poll();
        assertEquals("/partner/activate", request.getPath());
        assertTrue(request.getBody().readUtf8().startsWith("{\"packageName\":\"com.client\",\"signatureHashes\":[\""));

        // a caller naming another uid's package, and unsupported flags: refused without a request
        service.activate("com.other", 0x2, listener);
        assertEquals("-104 Bad params,Uid not match pkgName", results.poll(1, TimeUnit.SECONDS));
        service.activate("com.client", 0x1, listener);
        assertEquals("-102 rom not support", results.poll(1, TimeUnit.SECONDS));
        assertTrue(cloud.requests.isEmpty());

        assertTrue(service.isSupported(0x3));
        assertFalse(service.isSupported(0x1));
        PartnerStateManager.getInstance().setRomVersion(0);
        assertFalse(service.isSupported(0x2));
    }

    @Test
    public void secretCodeLoadsConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ExportedStaticReceiver().onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE"));
        assertEquals("/partner/config", cloud.requests.poll(10, TimeUnit.SECONDS).getPath());
    }
}
