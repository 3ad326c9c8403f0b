/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;

/** The result of an api call: a code (0 = success), the content, or an error message. */
public class ApiResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CHANNEL_NOT_FOUND = 401;
    public static final int CODE_CHANNEL_NOT_CONNECT = 402;

    public int code;
    public String errorMsg;
    private Object content;

    private ApiResponse(int code, String errorMsg, Object content) {
        this.code = code;
        this.errorMsg = errorMsg;
        this.content = content;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public Object content() {
        return content;
    }

    public static ApiResponse success(Object content) {
        return new ApiResponse(CODE_SUCCESS, null, content);
    }

    public static ApiResponse onError(int code, String msg) {
        return new ApiResponse(code, msg, null);
    }

    public static ApiResponse onException(ApiInvokeException e) {
        return new ApiResponse(e.code, e.getMessage(), null);
    }

    public static ApiResponse channelNotFound(String channel, String apiName) {
        return new ApiResponse(CODE_CHANNEL_NOT_FOUND, "channel not found: " + channel + ", api " + apiName, null);
    }

    public static ApiResponse channelNotConnect(String channel) {
        return new ApiResponse(CODE_CHANNEL_NOT_CONNECT, "channel not connect: " + channel, null);
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", errorMsg=" + errorMsg + ", content=" + content + "}";
    }
}
