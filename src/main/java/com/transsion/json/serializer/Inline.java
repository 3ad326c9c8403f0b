package com.transsion.json.serializer;

/**
 * A serializer whose output goes into the enclosing object without a key of its own.
 */
public interface Inline {
  Boolean isInline();
}
