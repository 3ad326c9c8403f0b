/*
 * Writes any Java array, primitive or object, as a JSON array. It reads each element reflectively
 * and hands it back to the context for serialization.
 */
package com.transsion.json.serializer;

import com.transsion.json.TypeContext;

import java.lang.reflect.Array;

public class ArraySerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    TypeContext jsonArrayContext = writer().writeOpenArray();
    for (int i = 0, n = Array.getLength(object); i < n; i++) {
      // The comma check runs before increment, so the first element gets no comma.
      if (jsonArrayContext.needsComma()) {
        writer().writeComma();
      }
      jsonArrayContext.increment();
      final Object v = Array.get(object, i);
      writer().serialize(v);
    }
    writer().writeCloseArray();
  }

}
