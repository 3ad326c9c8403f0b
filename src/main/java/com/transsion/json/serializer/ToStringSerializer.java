/*
 * Writes any object as the quoted result of its toString.
 */
package com.transsion.json.serializer;

public class ToStringSerializer extends AbstractSerializer {
  
  @Override
  public void write(Object object) {
    writer().writeQuoted(object.toString());
  }

}
