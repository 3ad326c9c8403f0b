package net.jalvovia;

import android.content.Context;

import com.transsion.http.d.h_2;

import net.request.Request2;
import net.result.RequestResult;

/**
 * Subclass-specific flag; it is passed to Request2 only when execute runs.
 */
public class HttpGetRequest extends RequestBuilder<HttpGetRequest> {
    private boolean useGzip;
    private Context context;

    public HttpGetRequest(Context context) {
        this.context = context;
    }

    public RequestResult execute() {
        // Each call builds a new Request2 from the current fields, so later setter calls don't
        // change an earlier result.
        return new Request2(context, url, useGzip, tag, h_2.GET, headers, retryOnFailure, connectTimeout, readTimeout, followRedirects, sslSocketFactory, hostnameVerifier).execute();
    }

    public HttpGetRequest setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
        return this;
    }
}
