/*
 * Writes a bean as a JSON object built from the readable, included properties that ClassInfo finds
 * on its class. While an object's properties are written, a new ChainedSet over the current visit
 * set holds that object. Any value already in the visit set is left out, and the parent set is put
 * back after the closing brace. Each property name is pushed on the JsonPath while that property
 * is handled.
 */
package com.transsion.json.serializer;

import com.transsion.json.ChainedSet;
import com.transsion.json.ClassInfo;
import com.transsion.json.JsonContext;
import com.transsion.json.JsonPath;
import com.transsion.json.PropertyInfo;
import com.transsion.json.TypeContext;

public class ObjectSerializer extends AbstractSerializer {

  @Override
  public void write(Object input) {
    JsonContext writer = writer();
    JsonPath jsonPathContext = writer.getPath();
    ChainedSet visited = writer.getVisits();
    try {
      if (!visited.contains(input)) {
        // A fresh set over the current one is installed, so this object counts as visited only
        // while its own properties are written.
        writer.setVisits(new ChainedSet(visited));
        writer.getVisits().add(input);
        ClassInfo jsonClass = 
            ClassInfo.analyze(resolveClass(input));
        TypeContext objectContext = writer.writeOpenObject();
        for (PropertyInfo attr : jsonClass != null ? jsonClass.getProperties() : null) {
          jsonPathContext.push(attr.getName());
          if (writer.isPropertyIncluded(attr)) {
            if (attr.isReadable()) {
              Object o = attr.getValue(input);
              // A property whose value is already visited is dropped entirely, key included.
              if (!writer.getVisits().contains(o)) {
                Serializer delegate = writer.getSerializer(attr, o);

                // inline serializers get no key of their own
                if (!(delegate instanceof Inline && ((Inline) delegate).isInline())) {
                  if (objectContext.needsComma()) {
                    writer.writeComma();
                  }
                  objectContext.increment();
                  writer.writeName(attr.getJsonName());
                }

                // This is set for inline delegates too, so they know which property they are
                // writing.
                objectContext.setPropertyName(attr.getJsonName());
                delegate.write(o);
              }
            }
          }

          jsonPathContext.pop();
        }
        writer.writeCloseObject();
        writer.setVisits((ChainedSet) writer.getVisits().getParent());
      } else { // skip circular references
        // A repeat visit writes nothing, and the enclosing type context, if there is one, is
        // marked skipped instead.
        TypeContext jsonObjectContext = writer().peekTypeContext();
        if (jsonObjectContext != null) {
          jsonObjectContext.markSkipped();
        }
      }
    } catch (InstantiationException e) {
      // The caller's visit set is restored before rethrowing, so the context is not left holding
      // this object's set.
      writer.setVisits(visited);
      throw new RuntimeException("Error while serializing property at " + jsonPathContext, e);
    } catch (IllegalAccessException e) {
      writer.setVisits(visited);
      throw new RuntimeException("Error while serializing property at " + jsonPathContext, e);
    }
  }

  /**
   * Names the class whose properties are analyzed. Subclasses can override it to serialize by a
   * type other than the runtime class.
   */
  protected Class<?> resolveClass(Object object) {
    return object.getClass();
  }

}
