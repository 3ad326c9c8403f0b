/*
 * Stand-in for the vendor HTTP SDK's request runner: one HttpURLConnection request with the
 * builder's headers, timeouts, redirect and TLS settings, retried once on an I/O failure when asked.
 */
package net.request;

import android.content.Context;

import com.transsion.http.d.h_2;

import net.result.RequestResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Request2 {
    private final String url;
    private final boolean gzip;
    private final h_2 method;
    private final Map<String, String> headers;
    private final boolean retry;
    private final int connectTimeout;
    private final int readTimeout;
    private final boolean followRedirects;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;

    public Request2(Context context, String url, boolean gzip, Object tag, h_2 method, Map<String, String> headers,
                    boolean retry, int connectTimeout, int readTimeout, boolean followRedirects,
                    SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) {
        this.url = url;
        this.gzip = gzip;
        this.method = method;
        this.headers = headers;
        this.retry = retry;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.followRedirects = followRedirects;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    public RequestResult execute() {
        try {
            return send();
        } catch (IOException e) {
            if (retry) {
                try {
                    return send();
                } catch (IOException again) {
                    return new RequestResult(-1, again.getMessage());
                }
            }
            return new RequestResult(-1, e.getMessage());
        }
    }

    private RequestResult send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
            }
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            if (gzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = stream.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                }
            }
            return new RequestResult(code, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
