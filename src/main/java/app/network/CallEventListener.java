/*
 * Times each stage of an OkHttp call and keeps one trace string per call. FACTORY gives every call
 * its own listener with a sequential id and a start time. Each event callback forwards to
 * recordEvent, which appends the seconds elapsed since that start. When connectEnd is recorded,
 * the trace is reported if DnsCache.reportConnEnabled is set. connectStart also compares the
 * address being dialled with DnsCache and stores new colon-free addresses there, while connectEnd
 * saves the connected host name to the tpms_update_pref preferences.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import download.DownloadService;
import util.ContextHolder;
import util.Logger2;

public class CallEventListener extends EventListener {
    private static final String TAG = "b";
    /**
     * Trace text that starts as "<url> <callId>:" and grows by one "seconds-event;" entry per
     * recorded event. It is never cleared, so a later report includes every earlier step.
     */
    private StringBuilder eventLog;
    private String url;
    private long callId;
    /**
     * Wall-clock millis when the factory created this listener. Every step time is measured from
     * it, not from callStart.
     */
    private long startTime;
    private String ip = "";
    private FailureListener listener;
    public static final EventListener.Factory FACTORY = new EventListener.Factory() {
        // Shared by all listeners this factory creates. getAndIncrement keeps ids unique and
        // increasing, starting at 1, even when calls are created on several threads.
        final AtomicLong callIdCounter = new AtomicLong(1);

        @Override
        public EventListener create(Call call) {
            long callId = this.callIdCounter.getAndIncrement();
            String url = call.request().url().toString();
            return new CallEventListener(callId, url, System.currentTimeMillis());
        }
    };

    public interface FailureListener {
        void onConnectFailed(IOException iOException);

        void onCallFailed(IOException iOException);
    }

    public CallEventListener(long callId, String url, long startTime) {
        this.startTime = startTime;
        this.callId = callId;
        this.url = url;
        this.eventLog = new StringBuilder(url).append(" ").append(callId).append(":");
    }

    /**
     * Only URLs that are empty or contain one of the two listed substrings are traced; others just
     * get the verbose log line. Example: an event 1234 ms after startTime appends
     * "1.234-dnsStart;". String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    private void recordEvent(String event) {
        Logger2.verbose(TAG, "record event log ,name = " + event);
        if (TextUtils.isEmpty(this.url) || this.url.contains("cdn.") || this.url.contains("transacme")) {
            long stepCost = System.currentTimeMillis() - this.startTime;
            this.eventLog.append(String.format("%.3f-%s", Double.valueOf(((double) stepCost) / 1000.0d), event)).append(";");
            // connectEnd is the point where the trace so far, covering DNS, connect and TLS steps,
            // is reported. Events after it keep appending but are not reported from here.
            if (event.equalsIgnoreCase("connectEnd")) {
                if (DnsCache.reportConnEnabled) {
                    EventReporter.reportEvent("ps_net_conn", this.eventLog.toString());
                }
                if (DownloadService.isDebug()) {
                    Logger2.info(TAG, "" + this.eventLog.toString());
                }
            }
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        recordEvent("callEnd");
    }

    @Override
    public void callFailed(Call call, IOException throwable) {
        super.callFailed(call, throwable);
        recordEvent("callFailed");
        // The failure is forwarded only when a FailureListener has been set.
        if (this.listener != null) {
            this.listener.onCallFailed(throwable);
        }
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        recordEvent("callStart");
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        recordEvent("connectEnd");
        // getHostName can trigger a reverse lookup when the address was built from a bare IP, so
        // this step may block on the network.
        String connectDomain = inetSocketAddress.getAddress().getHostName();
        if (!TextUtils.isEmpty(connectDomain)) {
            // Overwrites the single stored value each time, so the preference holds the host of
            // the most recent connection across all calls.
            SharedPreferences sharedpreferences = ContextHolder.get().getSharedPreferences("tpms_update_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("down_connection_domain", connectDomain);
            editor.apply();
            Logger2.debug(TAG, "TPMS call back connectEnd connectDomain = " + connectDomain);
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException throwable) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, throwable);
        recordEvent("connectFailed");
        if (this.listener != null) {
            this.listener.onConnectFailed(throwable);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // Any exception from the cache bookkeeping is swallowed, so the super call and the event
        // record below still run.
        try {
            if (inetSocketAddress != null) {
                String connDomain = inetSocketAddress.getAddress().getHostName();
                String connIp = inetSocketAddress.getAddress().getHostAddress();
                if (!TextUtils.isEmpty(connDomain)) {
                    // ip takes the cached value before the comparison, so it reflects the cache as
                    // it was, not the address now being dialled.
                    String cacheIp = DnsCache.getInstance().getIp(connDomain);
                    this.ip = cacheIp;
                    if (!(TextUtils.isEmpty(connIp) || connIp.equals(cacheIp) || connIp.contains(":"))) {
                        DnsCache.getInstance().putIp(connDomain, connIp);
                        if (DnsCache.reportIpEnabled) {
                            EventReporter.reportIpDomain("dl_ip_domain_key", connDomain, connIp);
                        }
                        if (DownloadService.isDebug()) {
                            Logger2.info(TAG, "连接上 ip = " + connIp + ", domain = " + connDomain);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Recorded after the bookkeeping, so connectStart's timestamp includes the cache lookup
        // time.
        super.connectStart(call, inetSocketAddress, proxy);
        recordEvent("connectStart");
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        recordEvent("connectionAcquired");
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        recordEvent("connectionReleased");
    }

    @Override
    public void dnsEnd(Call call, String s, List<InetAddress> list) {
        super.dnsEnd(call, s, list);
        recordEvent("dnsEnd");
    }

    @Override
    public void dnsStart(Call call, String s) {
        super.dnsStart(call, s);
        recordEvent("dnsStart");
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        recordEvent("requestBodyEnd");
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        recordEvent("requestBodyStart");
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        recordEvent("requestHeadersEnd");
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        recordEvent("requestHeadersStart");
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        recordEvent("responseBodyEnd");
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        recordEvent("responseBodyStart");
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        recordEvent("responseHeadersEnd");
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        recordEvent("responseHeadersStart");
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        recordEvent("secureConnectEnd");
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        recordEvent("secureConnectStart");
    }
}
