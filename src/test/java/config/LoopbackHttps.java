package config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A loopback HTTPS server for the tests: every request of the process (HttpsURLConnection and
 * OkHttp) goes through it as an HTTP proxy (CONNECT), so the cloud hosts the code names are never
 * looked up; answers are queued per path.
 */
public class LoopbackHttps {
    public final MockWebServer server = new MockWebServer();
    public final LinkedBlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    private final Map<String, LinkedBlockingQueue<MockResponse>> answers = new ConcurrentHashMap<>();
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final javax.net.ssl.SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public LoopbackHttps(String... hosts) throws Exception {
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("loopback");
        for (String host : hosts) {
            builder.addSubjectAlternativeName(host);
        }
        HeldCertificate cert = builder.build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build();
        MockResponse upgrade = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return upgrade;
                }
                requests.add(request);
                String path = request.getPath();
                int q = path.indexOf('?');
                LinkedBlockingQueue<MockResponse> queue = answers.get(q < 0 ? path : path.substring(0, q));
                MockResponse answer = queue == null ? null : queue.poll();
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                return upgrade;
            }
        });
        server.useHttps(serverCerts.sslSocketFactory(), true);
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("loopback", cert.certificate());
        File file = File.createTempFile("loopback", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "loopback".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "loopback");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public void answer(String path, MockResponse response) {
        answers.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).add(response);
    }

    public void answer(String path, String body) {
        answer(path, new MockResponse().setBody(body));
    }

    public void close() throws IOException {
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        server.shutdown();
    }
}
