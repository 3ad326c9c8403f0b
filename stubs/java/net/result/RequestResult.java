/*
 * Stand-in for the vendor HTTP SDK's request result: the status code and the body of one answer.
 */
package net.result;

public class RequestResult {
    private final int code;
    private final String body;

    public RequestResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
