/*
 * Writes an enum constant as its quoted declared name, not its toString.
 */
package com.transsion.json.serializer;

public class EnumSerializer extends AbstractSerializer {
  
  @Override
  public void write(Object object) {
    writer().writeQuoted(((Enum<?>) object).name());
  }

}
