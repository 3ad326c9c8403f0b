/*
 * Maps classes to serializers. A value's serializer is found by its runtime class, then by its
 * interfaces and superclasses, and if none matches, by asking a parent registry. Found serializers
 * are stored under the exact class so later lookups hit directly. A frozen registry ignores any
 * further registration.
 */
package com.transsion.json.serializer;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class SerializerRegistry extends ConcurrentHashMap<Class, Serializer> {

  private SerializerRegistry parent;
  /**
   * When true, register drops new entries but still returns the serializer it was given.
   */
  protected boolean frozen;

  public SerializerRegistry() {
  }

  public SerializerRegistry(SerializerRegistry parent) {
    this.parent = parent;
  }

  class Cacheability {
    
    private boolean cacheable;
    
    public void setCacheable(boolean cacheable) {
      this.cacheable = cacheable;
    }
    
    public boolean isCacheable() {
      return cacheable;
    }
    
  }

  public Serializer forValue(Object value) {
    final Cacheability cacheability = new Cacheability();
    // A null value is looked up under void.class, so the serializer for nulls must be registered
    // with that key.
    final Class type = value == null ? void.class : value.getClass();
    Serializer serializer = find(type, type, cacheability);
    
    if (serializer == null && parent != null) {
      serializer = parent.forValue(value);
      if (serializer != null) {
        // A serializer from the parent is copied into this registry, so the next lookup stays
        // local.
        register(value == null ? void.class : value.getClass(), serializer);
      }
    }
    
    if (!cacheability.isCacheable()) {
      register(type, serializer);
    }
    
    return serializer;
  }

  /**
   * Searches depth-first: first the exact key, then any array type maps to the entry keyed by
   * Arrays.class, then each interface in declaration order, then the superclass chain until it
   * reaches null. For example, an ArrayList with only List registered is found through its
   * interfaces.
   */
  private Serializer find(Class type, Class exactType, Cacheability cacheability) {
    if (type == null) {
      return null;
    } else if (containsKey(type)) {
      if (type != exactType) {
        // Marks a hit that was found on a supertype rather than on the exact class.
        cacheability.setCacheable(false);
      }
      return get(type);
    } else if (type.isArray()) {
      cacheability.setCacheable(false);
      return get(Arrays.class);
    }

    // interfaces
    for (Class i : type.getInterfaces()) {
      Serializer s = find(i, exactType, cacheability);
      if (s != null) {
        return s;
      }
    }

    // inheritance
    return find(type.getSuperclass(), exactType, cacheability);
  }

  public Serializer register(Class clazz, Serializer serializer) {
    if (!frozen) {
      put(clazz, serializer);
    }
    return serializer;
  }

}
