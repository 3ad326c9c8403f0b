/*
 * Lists the states a download can report, from INITIAL through OPENED.
 */
package com.plugin.strategy.common;

public enum DownloadState {
    INITIAL,
    WAITING,
    DOWNLOADING,
    PAUSE,
    FAILED,
    FINISHED,
    INSTALLING,
    INSTALLED,
    OPENED
}
