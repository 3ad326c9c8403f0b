package com.transsion.json;

import java.util.LinkedList;

/**
 * The keys from the root down to the value being written, e.g. "[user.name]".
 */
public class JsonPath {

  private final LinkedList<String> path = new LinkedList<>();

  public JsonPath push(String field) {
    path.addLast(field);
    return this;
  }

  public String pop() {
    return path.removeLast();
  }

  @Override
  public String toString() {
    return "[" + String.join(".", path) + "]";
  }

}
