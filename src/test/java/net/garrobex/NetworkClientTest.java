package net.garrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkClientTest {
    private final MockWebServer server = new MockWebServer();
    private SSLSocketFactory defaultFactory;

    /** A request as the code's RequestConfigs build one; parseResult accepts the body "ok". */
    private static class Req implements RequestConfig {
        final String method;
        final String params;
        final String verifyHost;
        int errorCode;
        boolean succeeded;

        Req(String method, String params, String verifyHost) {
            this.method = method;
            this.params = params;
            this.verifyHost = verifyHost;
        }

        public String getUrl() { return "https://configuration.os-vendor.example/OSFeature/mqtt/token"; }
        public String getParams() { return params; }
        public String getMethod() { return method; }
        public boolean parseResult(String result) { return "ok".equals(result); }
        public void onSuccess() { succeeded = true; }
        public Map<String, String> getHeaders() { return Collections.singletonMap("Content-Type", "application/json"); }
        public void onError(int code) { errorCode = code; }
        public String getVerifyHost() { return verifyHost; }
    }

    @Before
    public void setUp() throws Exception {
        // the certificate names another host, so the handshake rests on the code's pinned host check
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("cert.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("gslb.hosts", "configuration.os-vendor.example=127.0.0.1:" + server.getPort());
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("gslb.hosts");
        server.shutdown();
    }

    @Test
    public void sendsGetAndPostToTheResolvedPinnedHost() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Req get = new Req("GET", "clientId=m1&v=2", "configuration.os-vendor.example");
        assertTrue(new NetworkClient().sendRequest(get));
        assertTrue(get.succeeded);
        RecordedRequest recorded = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("GET", recorded.getMethod());
        assertEquals("/OSFeature/mqtt/token?clientId=m1&v=2", recorded.getPath());

        server.enqueue(new MockResponse().setBody("not ok"));
        Req post = new Req("POST", "{\"encryptContent\":\"x\"}", "configuration.os-vendor.example");
        assertFalse(new NetworkClient().sendRequest(post));
        assertFalse(post.succeeded);
        recorded = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("POST", recorded.getMethod());
        assertEquals("/OSFeature/mqtt/token", recorded.getPath());
        assertEquals("{\"encryptContent\":\"x\"}", recorded.getBody().readUtf8());
        assertEquals("application/json", recorded.getHeader("Content-Type"));
    }

    @Test
    public void errorAnswerAndForeignHostFail() {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("ok"));
        Req failing = new Req("POST", "{}", "configuration.os-vendor.example");
        assertFalse(new NetworkClient().sendRequest(failing));
        assertEquals(500, failing.errorCode);
        assertFalse(failing.succeeded);

        // a pinned host that the connection does not reach refuses the handshake
        server.enqueue(new MockResponse().setBody("ok"));
        Req foreign = new Req("GET", "", "other.example");
        assertFalse(new NetworkClient().sendRequest(foreign));
        assertEquals(0, foreign.errorCode);
        assertFalse(foreign.succeeded);
    }
}
