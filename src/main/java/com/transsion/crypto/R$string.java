/*
 * Holds the generated integer resource ID for the app_name string.
 */
package com.transsion.crypto;

public final class R$string {
    public static final int app_name = 0x7f0b0003;
    private R$string() {}
}
