package com.transsion.json;

/**
 * Builds a value from parsed key-values; named by JsonProperty.objectFactory.
 */
public interface HolaManager {
}
