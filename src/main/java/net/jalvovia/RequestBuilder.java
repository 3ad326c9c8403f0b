package net.jalvovia;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * T is the concrete builder type, so each setter returns the subclass and a chain can still reach
 * setters like setUseGzip.
 */
public abstract class RequestBuilder<T extends RequestBuilder> {
    protected String url;
    protected Map<String, String> headers = new LinkedHashMap<>();
    protected Object tag;
    protected boolean retryOnFailure = true;
    /**
     * Both timeouts are in milliseconds and default to 10000, ten seconds.
     */
    protected int connectTimeout = 10000;
    protected int readTimeout = 10000;
    protected boolean followRedirects = false;
    protected SSLSocketFactory sslSocketFactory;
    protected HostnameVerifier hostnameVerifier;

    public T setConnectTimeout(int timeMs) {
        this.connectTimeout = timeMs;
        return (T) this;
    }

    public T setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
        return (T) this;
    }

    public T setReadTimeout(int timeMs) {
        this.readTimeout = timeMs;
        return (T) this;
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }
}
