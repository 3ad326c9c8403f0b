/*
 * Writes a Class as a quoted string holding its getName value.
 */
package com.transsion.json.serializer;

public class ClassSerializer extends AbstractSerializer {
  
  @Override
  public void write(Object object) {
    writer().writeQuoted(((Class<?>) object).getName());
  }

}
