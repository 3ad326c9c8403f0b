/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke;

public class ApiInvokeException extends RuntimeException {
    public final int code;

    public ApiInvokeException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
