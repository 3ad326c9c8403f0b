/*
 * Logging helpers that prefix every tag with kolun_slot_. Info and warning output, and the stack
 * trace attached to errors, appear only while IS_DEBUG is set. Error messages themselves are
 * logged either way.
 */
package com.transsion.kolun;

import android.os.DeadSystemException;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class SlotLog {
  private static final String TAG = "kolun_slot_";
  /**
   * Public and mutable, so changing it at runtime changes what every later call logs.
   */
  public static boolean IS_DEBUG = true;

  public static void e(String tag, String msg) {
    Log.e(TAG + tag, msg);
  }

  private static String getStackTraceString(Throwable tr) {
    if (tr == null) {
      return "";
    }

    // no trace for unknown hosts, a short note for a dead system server
    Throwable t = tr;
    // The whole cause chain is checked, so a wrapped UnknownHostException also suppresses the
    // trace.
    while (t != null) {
      if (t instanceof UnknownHostException) {
        return "";
      }
      if (t instanceof DeadSystemException)
        return "SystemServer is Crash";
      t = t.getCause();
    }

    StringWriter sw = new StringWriter(256);
    PrintWriter pw = new PrintWriter(sw);
    tr.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
  public static void i(String tag, String msg) {
    if (IS_DEBUG) {
      Log.i(TAG + tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (IS_DEBUG) {
      Log.w(TAG + tag, msg);
    }
  }

  public static void e(String tag, String msg, Throwable throwable) {
    // The trace string is built even when it will not be printed.
    String s = getStackTraceString(throwable);
    if (IS_DEBUG) {
      Log.e(TAG + tag, msg +"\n" + s);
    } else {
      Log.e(TAG + tag, msg);
    }
  }
}
