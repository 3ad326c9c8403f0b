/*
 * Lists the request kinds: simple, image, JSON array, JSON object and string.
 */
package com.plugin.strategy.common;

public enum RequestType {
    SIMPLE_REQUEST,
    IMAGE_REQUEST,
    JSON_ARRAY_REQUEST,
    JSON_OBJECT_REQUEST,
    STRING_REQUEST
}
