/*
 * Sends one HTTPS GET or POST described by a RequestConfig and hands the response text back to
 * that config. sendRequest calls openConnection, which resolves the URL, turns params into a query
 * string for GET or enables output for POST, installs an optional exact-match hostname check, sets
 * timeouts and copies headers. sendRequest then connects, writes any POST body, reads a 200
 * response in full and passes it to parseResult and then onSuccess, while other status codes go to
 * onError and onErrorCode. The class keeps no state between calls, so each request stands alone.
 */
package net.garrobex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.domain.DomainUtils;
import jobs.Obdaza;

/**
 * 网络请求客户端，用于发起 HTTPS 请求并处理响应
 */
public class NetworkClient {

    private static final String TAG = "Client";
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    /**
     * In milliseconds, so 10 seconds, applied to both the connect and the read timeout.
     */
    private static final int CONNECTION_TIME_OUT = 10000;

    /**
     * 根据请求配置创建并配置 HTTPS 连接
     *
     * @param config 请求配置（URL、方法、头等）
     * @param params 请求参数（GET 为查询串，POST 为请求体）
     * @return 配置好的连接对象，失败返回 null
     */

    private HttpsURLConnection openConnection(RequestConfig config, String params) {
        // Returns null when the resolved URL is null or when the method is neither GET nor POST;
        // the comparison is case-sensitive, so "get" is rejected.
        String method = config.getMethod();
        Map<String, String> headers = config.getHeaders();
        String verifyHost = config.getVerifyHost();
        HttpsURLConnection connection= null;
        try {
            String sourceUrl = DomainUtils.resolve(config.getUrl(), true);
            if (Obdaza.debug) {
                Log.d(TAG, "url:" + sourceUrl);
            }
            if (sourceUrl == null) {
                return null;
            }

            if (METHOD_GET.equals(method)) {
                // Only GET puts params in the URL; for POST the same string becomes the body in
                // sendRequest.
                sourceUrl = buildUrl(sourceUrl, params);
                connection = (HttpsURLConnection) new URL(sourceUrl).openConnection();
            } else if (METHOD_POST.equals(method)) {
                connection = (HttpsURLConnection) new URL(sourceUrl).openConnection();
                // sendRequest writes params as the body, which HttpURLConnection allows only with
                // output enabled.
                connection.setDoOutput(true);
            }else {
                Log.w(TAG, "getConnection: method nonsupport, metod = " + method);
                return null;
            }
            // A custom verifier is installed only for a non-empty verify host; the expected name
            // is resolved once here and captured by the lambda, so every handshake on this
            // connection compares against that same value.
            if (verifyHost != null && !verifyHost.isEmpty()) {
                String finalVerifyHost = DomainUtils.resolve(verifyHost,true);
                connection.setHostnameVerifier((hostname, session) -> verifyHost(finalVerifyHost,hostname, session));

            }
            connection.setConnectTimeout(CONNECTION_TIME_OUT);
            connection.setReadTimeout(CONNECTION_TIME_OUT);
            // The method, timeouts and headers must all be set before connect, which sendRequest
            // calls only after this method returns.
            connection.setRequestMethod(method);
            // 添加 header
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // setRequestProperty replaces any earlier value for the same key, so each map
                    // entry sets one header.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return connection;
    }

    /**
     * 构建完整的 GET 请求 URL（如果 params 非空则拼接到 baseUrl 后面）
     *
     * @param baseUrl 基础 URL
     * @param params  查询参数字符串
     * @return 完整 URL
     */
    private String buildUrl(String baseUrl, String params) {
        // Null and empty params both leave the URL unchanged.
        if (params == null || params.length() == 0) {
            return baseUrl;
        } else {
            return baseUrl + "?" + params;
        }
    }


    /**
     * 校验主机名是否匹配（用于定制化的HostnameVerifier）
     *
     * @param host        期望的主机名
     * @param hostname    实际连接的主机名
     * @param sslSession  SSL会话（未使用）
     * @return 如果主机名匹配返回true，否则返回false
     */
    private static boolean verifyHost( String host,String hostname, SSLSession sslSession) {
        // A null on either side rejects the handshake.
        if (hostname == null || host == null) {
            return false;
        }

        if (Obdaza.debug) {
            Log.i(TAG, "check host: local host = " + host + ", service host =" + hostname);

        }

        // Accepts only an exact, case-sensitive match against the expected host; the session is
        // not inspected, so a hostname that differs only in letter case fails.
        return hostname.equals(host);
    }

    /**
     * 执行网络请求，自动完成连接建立、请求发送、响应解析和资源清理
     * <p>
     * 流程：openConnection -> 设置 header -> connect -> 写入 POST 数据 -> 检查响应码 ->
     * 读取响应 -> 调用 parseResult -> 返回结果
     * </p>
     *
     * @param config 请求配置
     * @return true 表示请求成功并解析成功，false 表示失败
     */
    public boolean sendRequest(RequestConfig config) {
        Log.i(TAG, "start request remote data");
        if (config == null) {
            Log.w(TAG, "call: config request is empty!");
            return false;
        }
        if (Obdaza.debug) {
            Log.i(TAG, "call: request =" + config.describe());
        }

        // Read once and used both by openConnection to build the GET URL and below as the POST
        // body.
        String params = config.getParams();
        HttpsURLConnection connection = openConnection(config, params);
        if (connection == null) {
            Log.w(TAG, "call: get connection filed!");
            return false;
        }
        boolean success = false;
        InputStream serverToClientStream = null;
        OutputStream clientToServerStream = null;

        try {
            connection.connect();
            Log.i(TAG, "call: connect successful");
            // A null or empty POST body skips the write, so the request is sent with no body.
            if (METHOD_POST.equals(config.getMethod()) && params != null && !params.isEmpty()) {
                clientToServerStream = connection.getOutputStream();
                // getBytes uses the platform default charset; the stream stays open until the
                // finally block, after the response code has been read.
                clientToServerStream.write(params.getBytes());
            }
            // Only 200 counts as success; other 2xx codes such as 204 take the error branch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "call: response successful");
                serverToClientStream = connection.getInputStream();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Copies the body in 1024-byte chunks until read returns -1, so the whole response
                // is held in memory before parsing.
                while ((len = serverToClientStream.read(buffer)) != -1) {
                    result.write(buffer, 0, len);
                }
                // Decodes the collected bytes with the platform default charset.
                String requestResult = result.toString();
                if (Obdaza.debug) {
                    Log.i(TAG, "call: result = " + requestResult);
                }
                // A false from parseResult returns before onSuccess, yet the finally block still
                // disconnects and closes both streams.
                if (!config.parseResult(requestResult)) {
                    Log.w(TAG, "call: analysis result filed!");
                    return false;
                }
                config.onSuccess();
                success = true;
            } else {
                Log.w(TAG, "call: response error! code = " + connection.getResponseCode());
                // onError and then onErrorCode receive the same code; HttpURLConnection caches the
                // status after the first getResponseCode call.
                config.onError(connection.getResponseCode());
                config.onErrorCode(connection.getResponseCode());
            }

        } catch (Exception e) {
            // Any exception, including one thrown by parseResult or by the callbacks, ends up here
            // and yields false without calling onError.
            Log.e(TAG, "call: network io error! " + e.getMessage());
            if (Obdaza.debug) {
                e.printStackTrace();
            }
            return false;
        } finally {
            // 释放资源
            connection.disconnect();
            // Each stream is closed in its own try, so a failure closing the output stream does
            // not stop the input stream from being closed.
            if (clientToServerStream != null) {
                try {
                    clientToServerStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "call: clientToServerStream close error");
                    if (Obdaza.debug) {
                        e.printStackTrace();
                    }

                }
            }

            if (serverToClientStream != null) {
                try {
                    serverToClientStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "call: serverToClientStream close error");
                    if (Obdaza.debug) {
                        e.printStackTrace();
                    }

                }
            }
        }
        if(success) {
            Log.i(TAG, "call: request remote data successful");

        }
        // True only when the response was 200, parseResult accepted it and onSuccess returned.
        return success;
    }
}
