/*
 * Writes the JSON literal null, whatever argument is passed.
 */
package com.transsion.json.serializer;

public class NullSerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    writer().write("null");
  }

}
