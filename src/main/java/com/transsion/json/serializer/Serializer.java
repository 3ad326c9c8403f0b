/*
 * Contract for every serializer: write one value to the current output.
 */
package com.transsion.json.serializer;

public interface Serializer {
  
  public void write(Object object);

}
