package com.transsion.json;

import com.transsion.json.transform.JsonTransformer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import json.annotation.JsonProperty;

/**
 * One bean property, read through its getter or else its public field.
 */
public class PropertyInfo {

  private final String name;
  private final Method getter;
  private final Field field;
  private final JsonProperty annotation;

  PropertyInfo(String name, Method getter, Field field) {
    this.name = name;
    this.getter = getter;
    this.field = field;
    JsonProperty a = getter != null ? getter.getAnnotation(JsonProperty.class) : null;
    this.annotation = a == null && field != null ? field.getAnnotation(JsonProperty.class) : a;
  }

  public String getName() {
    return name;
  }

  public String getJsonName() {
    return annotation != null && !annotation.name().isEmpty() ? annotation.name() : name;
  }

  public boolean isIncluded() {
    return annotation == null || annotation.include();
  }

  public Class<? extends JsonTransformer> getTransformer() {
    return annotation == null || annotation.transformer() == JsonTransformer.class ? null : annotation.transformer();
  }

  public boolean isReadable() {
    return getter != null || (field != null && Modifier.isPublic(field.getModifiers()));
  }

  public Object getValue(Object target) throws IllegalAccessException {
    if (getter == null) {
      return field.get(target);
    }
    try {
      return getter.invoke(target);
    } catch (InvocationTargetException e) {
      throw new JsonException("Error reading property " + name, e.getCause());
    }
  }

}
