/*
 * Writes a Boolean as the bare JSON literal true or false.
 */
package com.transsion.json.serializer;

public class BooleanSerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    writer().write(((Boolean) object) ? "true" : "false");
  }

}
