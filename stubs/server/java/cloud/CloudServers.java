/*
 * Stand-in for the cloud servers the program calls (hola commands, GardeVan id, OS config, MQTT
 * token and receipt, CMS rules, offer config, DCS collector lists, self-update downloads, partner
 * server) and for the MQTT broker, all on 127.0.0.1.
 *
 * HTTPS: the JVM's default ProxySelector sends every http(s) request through this server (CONNECT),
 * so no other address is called; each host gets a certificate made here and signed by a CA made
 * once per process, which the process trusts (javax.net.ssl.trustStore and HttpsURLConnection's
 * default factory). The partner server's address (setting partner.baseUrl) is https://partner.example.
 * A request for path P is answered from the file
 * answerDir/P, or answerDir/P.json, wrapped as the program's parser of that path expects:
 *   /OSHola/...  the file {"result":[..],"removeIds":[..]}: both AES-encrypted with tpms.holaKey;
 *   /OSFeature/... the file is the data, AES-encrypted with tpms.cloudKey: {status,message,data,encryptContent:1};
 *   /cms/..., /device/offer/... the file is the data: {status,message,data};
 *   any other path: the file as it is (DCS lists, partner config, downloads).
 * No file: HTTP 404. /partner/activate is a licence server: it always refuses.
 * MQTT: a moquette broker on 127.0.0.1, port from the setting cloud.mqttPort (default 1883, 0: any); it
 * takes a client whose password is the token of answerDir/OSFeature/mqtt/token.json (any, without it).
 * Each file answerDir/mqtt/T(.json) is published to topic T as a retained QoS 1 message, so a
 * client that subscribes to T is given it.
 */
package cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class CloudServers {
    private static final HeldCertificate CA = new HeldCertificate.Builder().certificateAuthority(0).build();
    private static final Map<String, HeldCertificate> CERTS = new ConcurrentHashMap<>();
    private static File trustStore;
    /** The proxy of the servers started last; one selector, as clients keep the one they were built with. */
    private static volatile Proxy proxy;
    private static final ProxySelector PROXY_SELECTOR = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            return Collections.singletonList(web && proxy != null ? proxy : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    public final MockWebServer https = new MockWebServer();
    public final Server broker = new Server();
    /** The HTTP requests received, in order. */
    public final LinkedBlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    private final File answers;
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private CloudServers(File answers) {
        this.answers = answers;
    }

    public static CloudServers start(File answerDir) throws Exception {
        CloudServers servers = new CloudServers(answerDir);
        servers.startHttps();
        servers.startBroker();
        return servers;
    }

    private static HeldCertificate cert(String host) {
        return CERTS.computeIfAbsent(host, h -> new HeldCertificate.Builder().signedBy(CA)
                .addSubjectAlternativeName(h).build());
    }

    private void startHttps() throws Exception {
        // The server's key: a certificate for the host the client's CONNECT named, on this thread.
        ThreadLocal<String> tunnelHost = new ThreadLocal<>();
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                String host = tunnelHost.get();
                tunnelHost.remove();
                return host;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return new X509Certificate[]{cert(alias).certificate(), CA.certificate()};
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return cert(alias).keyPair().getPrivate();
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{keys}, null, null);
        MockResponse upgrade = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    tunnelHost.set(request.getRequestLine().split(" ")[1].replaceFirst(":\\d+$", ""));
                    return upgrade;
                }
                requests.add(request);
                try {
                    return answer(request.getRequestLine().split(" ")[1]
                            .replaceFirst("^https?://[^/]*", "").replaceFirst("\\?.*", ""));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }

            @Override
            public MockResponse peek() {
                return upgrade;
            }
        });
        https.useHttps(context.getSocketFactory(), true);
        https.start(InetAddress.getByName("127.0.0.1"), 0);

        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CA.certificate()).build().sslSocketFactory());
        synchronized (CloudServers.class) {
            if (trustStore == null) {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("cloud", CA.certificate());
                trustStore = File.createTempFile("cloud", ".p12");
                trustStore.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(trustStore)) {
                    trust.store(out, "cloud".toCharArray());
                }
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "cloud");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("partner.baseUrl", "https://partner.example");
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", https.getPort()));
        ProxySelector.setDefault(PROXY_SELECTOR);
    }

    private MockResponse answer(String path) throws Exception {
        if (path.equals("/partner/activate")) {
            return new MockResponse().setBody("{\"code\":403,\"message\":\"activation refused\"}");
        }
        File file = new File(answers, path);
        if (!file.isFile()) {
            file = new File(answers, path + ".json");
        }
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text = new String(bytes, StandardCharsets.UTF_8);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("message", "ok");
        if (path.startsWith("/OSHola/")) {
            JsonObject data = JsonParser.parseString(text).getAsJsonObject();
            reply.addProperty("result", aes("tpms.holaKey", data.get("result").toString()));
            reply.addProperty("removeIds", aes("tpms.holaKey", data.get("removeIds").toString()));
        } else if (path.startsWith("/OSFeature/")) {
            reply.addProperty("data", aes("tpms.cloudKey", text));
            reply.addProperty("encryptContent", 1);
        } else if (path.startsWith("/cms/") || path.startsWith("/device/offer/")) {
            reply.add("data", JsonParser.parseString(text));
        } else {
            return new MockResponse().setBody(new Buffer().write(bytes));
        }
        return new MockResponse().setBody(reply.toString());
    }

    /** The protocol's encryption: AES/ECB/PKCS5Padding, Base64, with the key the native stand-in gives. */
    private static String aes(String keySetting, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty(keySetting, "").getBytes(), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void startBroker() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", System.getProperty("cloud.mqttPort", "1883"));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        File token = new File(answers, "OSFeature/mqtt/token.json");
        broker.startServer(new MemoryConfig(config), Collections.emptyList(), null, (clientId, user, password) -> {
            try {
                return !token.isFile() || password != null && new String(password).equals(JsonParser.parseString(
                        new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("token").getAsString());
            } catch (IOException e) {
                return false;
            }
        }, new PermitAllAuthorizatorPolicy());
        Path topics = new File(answers, "mqtt").toPath();
        if (Files.isDirectory(topics)) {
            try (Stream<Path> files = Files.walk(topics)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String topic = topics.relativize(file).toString().replace(File.separatorChar, '/')
                            .replaceFirst("\\.json$", "");
                    broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(true)
                            .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.wrappedBuffer(Files.readAllBytes(file)))
                            .build(), "answers");
                }
            }
        }
    }

    public void stop() {
        proxy = null;
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        for (String setting : new String[]{"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType", "partner.baseUrl"}) {
            System.clearProperty(setting);
        }
        broker.stopServer();
        try {
            https.shutdown();
        } catch (IOException ignored) {
        }
    }
}
