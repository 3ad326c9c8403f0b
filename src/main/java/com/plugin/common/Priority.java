package com.plugin.common;

/**
 * Download task priority, lowest first; tasks store it by name.
 */
public enum Priority {
    LOW, NORMAL, HIGH, IMMEDIATE
}
