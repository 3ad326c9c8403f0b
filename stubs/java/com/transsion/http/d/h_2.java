/*
 * Stand-in for the vendor HTTP SDK's request-method enum (obfuscated name h_2), as HttpGetRequest
 * uses it.
 */
package com.transsion.http.d;

public enum h_2 {
    GET, POST
}
