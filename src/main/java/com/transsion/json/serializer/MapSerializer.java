/*
 * Writes a Map as a JSON object with one member per included key, each value written by the
 * serializer the context picks for it. Keys are turned into strings with toString, and a null key
 * stays null. The path is pushed for each key, so errors report where they happened.
 */
package com.transsion.json.serializer;

import com.transsion.json.JsonContext;
import com.transsion.json.JsonException;
import com.transsion.json.JsonPath;
import com.transsion.json.TypeContext;

import java.util.Map;

public class MapSerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    JsonContext writer = writer();
    JsonPath jsonPathContext = writer.getPath();
    Map<?, ?> map = (Map<?, ?>) object;

    try {
      TypeContext objectContext = writer().writeOpenObject();

      for (Object key : map.keySet()) {
        // The key is pushed before the inclusion check and popped for every key, whether it was
        // included or not.
        jsonPathContext.push(key != null ? key.toString() : null);
        if (writer.isKeyIncluded(key != null ? key.toString() : null,
            map.get(key))) {
          Serializer delegate = writer.getSerializer(null, map.get(key));

          // inline serializers get no key of their own
          if (!(delegate instanceof Inline && ((Inline) delegate).isInline())) {
            if (objectContext.needsComma()) {
              writer().writeComma();
            }
            objectContext.increment();

            if (key != null) {
              writer().writeName(key.toString());
            } else {
              writer().writeName(null);
            }
          }
          if (key != null) {
            // The property name is set even for inline values, which write no key of their own.
            objectContext.setPropertyName(key.toString());
          } else {
            objectContext.setPropertyName(null);
          }
          delegate.write(map.get(key));
        }

        jsonPathContext.pop();
      }

      writer().writeCloseObject();
    } catch (Exception exception) {
      // Any failure is wrapped with the path as it stood when the failure happened, still holding
      // the key being written.
      throw new JsonException(String.format("%s: Error while trying to serialize.", jsonPathContext), exception);
    }
  }

}
