package net.garrobex;

import java.util.Map;

/**
 * 请求配置接口，抽象了网络请求的具体参数和结果处理
 */
public interface RequestConfig {
    /** 获取请求 URL */
    String getUrl();

    /** 获取请求参数（GET 为查询串，POST 为请求体） */
    String getParams();

    /** 获取请求方法（GET/POST） */
    String getMethod();

    /** 解析响应结果，返回是否成功 */
    boolean parseResult(String result);

    /** 请求成功时的回调 */
    void onSuccess();

    /** 自定义请求头 */
    Map<String, String> getHeaders();

    /** 发生错误时的回调（HTTP 状态码） */
    void onError(int code);

    /** 获取需要校验的主机名（用于 HTTPS 主机名校验），默认返回 null */
    default String getVerifyHost() {
        // A null or empty value keeps the platform's default hostname verification.
        return null;
    }

    /** 发生错误时的回调（附带 HTTP 状态码） */
    default void onErrorCode(int code) {
    }

    /** 描述请求配置的信息（用于调试） */
    default String describe() {
        // This is used only for debug logging and includes the raw params.
        return "{" +
                "\n url =" + getUrl() +
                "\n param =" + getParams() +
                "\n method =" + getMethod() +
                "\n }";
    }
}
