/*
 * Resource IDs for the library's color values, kept as int constants so code can refer to them by
 * name.
 */
package com.prirabex;

public final class R$color {

  public static final int black = 0x7f030000;


  public static final int purple_200 = 0x7f030038;


  public static final int purple_500 = 0x7f030039;


  public static final int purple_700 = 0x7f03003a;


  public static final int teal_200 = 0x7f03003d;


  public static final int teal_700 = 0x7f03003e;


  public static final int white = 0x7f03004b;

  private R$color() {}
}
