/*
 * Writes a number with toString. An infinite or NaN Double or Float becomes null, since JSON
 * cannot express those values.
 */
package com.transsion.json.serializer;

public class NumberSerializer extends AbstractSerializer {

  @Override
  public void write(Object object) {
    if (object instanceof Double && (Double.isInfinite((Double) object) || Double.isNaN((Double) object))) {
      writer().write("null");
    } else if (object instanceof Float && (Float.isInfinite((Float) object) || Float.isNaN((Float) object))) {
      writer().write("null");
    } else {
      writer().write(object.toString());
    }
  }

}
