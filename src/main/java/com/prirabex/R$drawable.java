/*
 * Resource ID for the launcher background drawable.
 */
package com.prirabex;

public final class R$drawable {

  public static final int ic_launcher_background = 0x7f05001d;

  private R$drawable() {}
}
