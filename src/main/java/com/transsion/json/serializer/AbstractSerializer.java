/*
 * Base serializer that reports itself as not inline and reaches the output through
 * JsonContext.get().
 */
package com.transsion.json.serializer;

import com.transsion.json.JsonContext;

public abstract class AbstractSerializer implements Serializer, Inline {
  
  @Override
  public Boolean isInline() {
    return false;
  }

  public JsonContext writer() {
    return JsonContext.get();
  }

}
