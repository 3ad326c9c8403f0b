package com.transsion.json;

/**
 * One open JSON array or object: how many values it holds so far and the current key.
 */
public class TypeContext {

  private int count;
  private boolean skipped;
  private String propertyName;

  /**
   * A skipped value already has its comma, so the next value writes none.
   */
  public boolean needsComma() {
    boolean needs = count > 0 && !skipped;
    skipped = false;
    return needs;
  }

  public void increment() {
    count++;
  }

  public void markSkipped() {
    skipped = true;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }

}
