/*
 * Holds the integer resource ID of the network_security_config XML resource; not instantiable.
 */
package com.transsion.kolun.cms;

public final class R$xml {
    private R$xml() {
    }

    public static final int network_security_config = 0x7F0E0000;
}
