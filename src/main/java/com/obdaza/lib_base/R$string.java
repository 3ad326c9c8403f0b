/*
 * Holds a single string resource id constant. The private constructor prevents instances.
 */
package com.obdaza.lib_base;

public final class R$string {
  public static final int module_libbaseApp_name = 0x7f0b002f;

  private R$string() {}
}
