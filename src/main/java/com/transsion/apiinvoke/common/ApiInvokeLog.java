/*
 * Sends tagged messages to a java.util.logging Logger named LOG_NAME followed by VERSION, and
 * formats each one as the tag, a colon and the message. Errors and warnings are always passed to
 * the logger, while info lines are passed only when the shared debug flag is on or the caller
 * marks them as debug info.
 */
package com.transsion.apiinvoke.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiInvokeLog {
    public static final String VERSION = "1.5.150";
    public static final String LOG_NAME = "ApiInvoke";

    public static void logInfo(String TAG, String message) {
        logInfo(TAG, message, false);
    }

    public static void logError(String TAG, String message) {
        final Logger logger = Logger.getLogger(LOG_NAME + VERSION);
        logger.log(Level.SEVERE, TAG + ": " + message);
    }

    public static void logWarning(String TAG, String message) {
        final Logger logger = Logger.getLogger(LOG_NAME + VERSION);
        logger.log(Level.WARNING, TAG + ": " + message);
    }

    /**
     * Static and unsynchronized, so setDebuggable turns info output on or off for every caller of
     * this class.
     */
    private static boolean IS_DEBUG = false;

    public static void setDebuggable(boolean IS_DEBUG1) {
        IS_DEBUG = IS_DEBUG1;
    }


    /**
     * 日志输出，支持判断是否为debug模式输出
     */
    public static void logInfo(String TAG, String message, boolean isDebugInfo) {
        if (IS_DEBUG || isDebugInfo) {
            final Logger logger = Logger.getLogger(LOG_NAME + VERSION);
            logger.log(Level.INFO, TAG + ": " + message);
        }
    }
}
