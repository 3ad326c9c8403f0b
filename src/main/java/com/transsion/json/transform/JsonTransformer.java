package com.transsion.json.transform;

import com.transsion.json.serializer.Serializer;

/**
 * Writes one property's value in place of the registered serializer; named by
 * JsonProperty.transformer and created once per value written.
 */
public interface JsonTransformer extends Serializer {
}
