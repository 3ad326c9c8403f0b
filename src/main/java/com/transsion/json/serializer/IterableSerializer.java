/*
 * Writes any Iterable as a JSON array in iteration order. Each element goes to the context for
 * serialization, and the array's TypeContext tracks commas.
 */
package com.transsion.json.serializer;

import com.transsion.json.TypeContext;

public class IterableSerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    Iterable<?> i = (Iterable<?>) object;
    TypeContext jsonArrayContext = writer().writeOpenArray();
    for (Object o : i) {
      if (jsonArrayContext.needsComma()) {
        writer().writeComma();
      }
      jsonArrayContext.increment();
      writer().serialize(o);
    }
    writer().writeCloseArray();
  }

}
