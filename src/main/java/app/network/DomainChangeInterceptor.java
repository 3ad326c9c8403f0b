/*
 * Retries failed requests by stepping the URL through an ordered list of alternative hosts.
 * intercept first rebuilds the host list with initDnsArray from two preference strings, then sends
 * the request with a fixed User-Agent. A lookup failure or socket timeout makes switchCdnDomain
 * move the URL to the next host, and the loop allows as many attempts as there are hosts, with at
 * least one. A 403 ends the loop at once. Other I/O failures (except a "Socket closed" message),
 * and running out of attempts without success, evict the original host from DnsCache; the last
 * response or exception is handed back.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import util.ContextHolder;
import util.Logger2;
import app.tpms.update.NetworkUtils;

public class DomainChangeInterceptor implements Interceptor, CallEventListener.FailureListener {
    private static final String TAG = "a";
    /**
     * Upper bound on attempts in intercept, recomputed as the merged host count on each
     * initDnsArray.
     */
    private int dnsCount = 0;
    private String dnsConfig = "";
    /**
     * Ordered host list: primary entries first, then secondary ones not already present. Order
     * matters, since switchCdnDomain moves each host to its successor.
     */
    public String[] dnsHosts = null;

    private String buildUserAgent() {
        // Example: client name app, version 2.1 and Android release 13 give "app_2.1_1.0_13".
        return UserAgentProvider.getClientName(ContextHolder.get()) + "_" + UserAgentProvider.getClientVersion() + "_" + "1.0" + "_" + Build.VERSION.RELEASE;
    }

    /**
     * Merges "down_dns" from tpms_update_pref with "osframework_down_dns" from
     * update.osframework_pref, both separated by ';'. Example: "a;b" and "b;c" give [a, b, c] and
     * dnsCount 3. If both are empty, dnsHosts stays null and dnsCount is 0. String.split drops
     * trailing empty pieces, so "a;" yields just [a].
     */
    private void initDnsArray() {
        SharedPreferences sharedpreferences = ContextHolder.get().getSharedPreferences("tpms_update_pref", Context.MODE_PRIVATE);
        String dnsString = sharedpreferences.getString("down_dns", "");
        Logger2.info(TAG, "TPMS DomainChangeInterceptor: initDnsArray, dnsString = " + dnsString);
        if (dnsString != null && !TextUtils.isEmpty(dnsString)) {
            if (-1 != dnsString.indexOf(";")) {
                this.dnsHosts = dnsString.split(";");
                this.dnsCount = this.dnsHosts.length;
                Logger2.info(TAG, "init dnsAttr length = " + this.dnsHosts.length);
                for (int i = 0; i < this.dnsHosts.length; i++) {
                    Logger2.info(TAG, "init dnsAttr i = " + i + ", dnsAttr = " + this.dnsHosts[i]);
                }
            } else {
                // A value with no separator becomes a one-element list; dnsCount is set further
                // down.
                this.dnsHosts = new String[]{dnsString};
            }
        } else {
            this.dnsHosts = null;
        }
        SharedPreferences sharedpreferencesFw = ContextHolder.get().getSharedPreferences("update.osframework_pref", Context.MODE_PRIVATE);
        String dnsStringFw = sharedpreferencesFw.getString("osframework_down_dns", "");
        Logger2.info(TAG, "OSFW DomainChangeInterceptor: initDnsArray, dnsStringFw = " + dnsStringFw);
        if (TextUtils.isEmpty(dnsStringFw)) {
            this.dnsCount = this.dnsHosts == null ? 0 : this.dnsHosts.length;
            return;
        }
        String[] dnsArrayFw = dnsStringFw.split(";");
        if (this.dnsHosts == null) {
            this.dnsHosts = dnsArrayFw;
            for (int i = 0; i < this.dnsHosts.length; i++) {
                Logger2.info(TAG, "init dnsAttr i = " + i + ", dnsAttr = " + this.dnsHosts[i]);
            }
        } else {
            List<String> newDnsList = null;
            // Each secondary entry is checked only against the primary list, so an entry repeated
            // within the secondary string is added each time it appears.
            for (String dnsStr: dnsArrayFw) {
                boolean contains = false;
                for (String dns: this.dnsHosts) if (dns.equals(dnsStr)) {
                    contains = true;
                    break;
                }
                if (!contains) {
                    if (newDnsList == null) {
                        newDnsList = new ArrayList<String>();
                    }
                    newDnsList.add(dnsStr);
                }
            }
            if (newDnsList != null) {
                String[] tempDns = new String[newDnsList.size() + this.dnsHosts.length];
                System.arraycopy(this.dnsHosts, 0, tempDns, 0, this.dnsHosts.length);
                for (int index = 0; index < newDnsList.size(); index++) {
                    tempDns[this.dnsHosts.length + index] = newDnsList.get(index);
                    Logger2.info(TAG, "init dnsAttr i = " + (this.dnsHosts.length + index) + ", dnsAttr = " + tempDns[this.dnsHosts.length + index]);
                }
                this.dnsHosts = tempDns;
            }
        }
        this.dnsCount = this.dnsHosts.length;
    }

    @Override
    public void onCallFailed(IOException iOException) {
    }

    @Override
    public void onConnectFailed(IOException iOException) {
    }

    /**
     * Checks if the URL contains one of the configured hosts
     *
     * @param url The URL to check
     */
    private boolean containsDnsHost(String url) {
        if (this.dnsHosts != null && this.dnsHosts.length > 0) {
            for (String host: this.dnsHosts) {
                // Plain substring test, so a host also matches inside a longer host name or
                // anywhere in the path or query.
                if (url.contains(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isForbidden(Response response) {
        return response != null && 403 == response.code();
    }

    @Override
    public synchronized Response intercept(Chain chain) throws IOException {
        Logger2.info(TAG, "TPMS intercept:  oldurl = " + chain.request().url().toString());
        // The host list is re-read from preferences on every request, so changes to the stored
        // values take effect on the next call. Calls share the list, so they take turns.
        initDnsArray();
        Request request = chain.request();
        String oldUrl = request.url().toString();
        String hostname1 = "";
        Response response = null;
        IOException exception = null;

        boolean retryNetwork = false;
        int tryCount = 0;
        boolean isDownloadUrl = false;
        // isDownloadUrl becomes true for any non-empty URL, which later enables host switching and
        // cache eviction for it.
        if (!TextUtils.isEmpty(oldUrl)) {
            Uri uri = Uri.parse(oldUrl);
            hostname1 = uri.getHost();
            Logger2.info(TAG, "intercept accessed url= " + oldUrl + " hostName1: " + hostname1);
            isDownloadUrl = true;
        }
        do {
            tryCount++;
            retryNetwork = true;
            try {
                if (this.dnsHosts != null) {
                    Logger2.info(TAG, "TPMS intercept do...  tryCount dnsAttr.length() = " + this.dnsHosts.length);
                }
                Logger2.info(TAG, "TPMS intercept do...  tryCount = " + tryCount + ", oldUrl = " + oldUrl);
                // Rebuilt on each pass so a host switched on the previous pass takes effect. The
                // User-Agent header is replaced, not added alongside an existing one.
                request = request.newBuilder().url(oldUrl).removeHeader("User-Agent").addHeader("User-Agent", buildUserAgent()).build();
                // The previous pass's response is closed before sending again, so its connection
                // and body are released.
                if (response != null) {
                    response.close();
                    response = null;
                }
                // A non-negative DnsCache.connectTimeout overrides the connect timeout for this
                // chain, in seconds.
                if (DnsCache.connectTimeout >= 0) {
                    response = chain.withConnectTimeout(DnsCache.connectTimeout, TimeUnit.SECONDS).proceed(request);
                } else {
                    response = chain.proceed(request);
                }
                // success
                retryNetwork = false;
            } catch (UnknownHostException | SocketTimeoutException httpOrSocketTimeoutException) {
                // Unknown host and socket timeout leave retryNetwork true; these are the only
                // exceptions that lead to a host switch.
                exception = httpOrSocketTimeoutException;
            } catch (IOException throwable) {
                retryNetwork = false;
                exception = throwable;
                // Other I/O errors do not switch hosts, but they evict the host's cached address
                // unless the message is exactly "Socket closed".
                if (!"Socket closed".equals(throwable.getMessage()) && isDownloadUrl) {
                    // remove cache
                    DnsCache.getInstance().remove(hostname1);
                }
            }
            // A 403 is returned as it is, skipping both further attempts and the final cache
            // eviction.
            if (isForbidden(response)) {
                return response;
            }
            Logger2.info(TAG, "intercept: do ...retryNetwork = " + retryNetwork);
            if (retryNetwork && this.dnsHosts != null && this.dnsHosts.length > 0) {
                Logger2.info(TAG, "intercept do... retryNetwork true !!!  是否有网络 = " + NetworkUtils.isNetworkAvailable(ContextHolder.get()));
                EventReporter.reportRetry(oldUrl, exception.getMessage());
                // With no network at all, switching is pointless, so the loop stops and the
                // retryable exception is thrown below.
                if (!NetworkUtils.isNetworkAvailable(ContextHolder.get())) {
                    break;
                }
                if (!TextUtils.isEmpty(oldUrl)) {
                    Logger2.info(TAG, "intercept do... isDownloadUrl = " + isDownloadUrl + ", isContainDoman = " + containsDnsHost(oldUrl) + ", oldUrl = " + oldUrl);
                    if (isDownloadUrl||containsDnsHost(oldUrl)) {
                        Logger2.info(TAG, "TPMS intercept do... 切换域名 =================== start");
                        oldUrl = switchCdnDomain(oldUrl);
                        isDownloadUrl = true;
                    }
                }
            }
        } while ((response == null || !response.isSuccessful()) && tryCount < this.dnsCount);
        // Once the attempts are used up without a successful response, the cached address is
        // evicted.
        if (tryCount >= this.dnsCount && (response == null || !response.isSuccessful()) && isDownloadUrl) {
            DnsCache.getInstance().remove(hostname1);
        }
        // An unsuccessful response is still returned rather than turned into an exception.
        if (response != null) {
            return response;
        }
        if (exception != null) {
            throw exception;
        }
        throw new IOException();
    }

    private String switchCdnDomain(String oldUrl) {
        String newUrl = oldUrl;
        if (this.dnsHosts != null && this.dnsHosts.length > 0) {
            for (int i = 0; i < this.dnsHosts.length; i++) {
                Logger2.debug(TAG, "switchCdnDomainName: i = " + i + ", isContains = " + oldUrl.contains(this.dnsHosts[i]) + ", url = " + oldUrl + ", dnsAttr[i] = " + this.dnsHosts[i]);
                if (oldUrl.contains(this.dnsHosts[i]) && i + 1 != this.dnsHosts.length) {
                    newUrl = oldUrl.replace(this.dnsHosts[i], this.dnsHosts[i + 1]);
                    break;
                }
            }
        }
        Logger2.info(TAG, "TPMS switchCdnDomainName: newUrl = " + newUrl + ", oldUrl = " + oldUrl);
        return newUrl;
    }
}
