/*
 * Writes a String as a quoted JSON string through the context's writeQuoted.
 */
package com.transsion.json.serializer;

public class StringSerializer extends AbstractSerializer {
  @Override
  public void write(Object object) {
    writer().writeQuoted((String) object);
  }

}
