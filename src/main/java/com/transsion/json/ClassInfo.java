package com.transsion.json;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The properties of a class, by name: public getters (getX, isX) and non-static fields, the
 * class's own and its superclasses'.
 */
public class ClassInfo {

  private static final Map<Class<?>, ClassInfo> cache = new ConcurrentHashMap<>();

  private final Collection<PropertyInfo> properties;

  private ClassInfo(Class<?> type) {
    Map<String, Method> getters = new TreeMap<>();
    for (Method m : type.getMethods()) {
      if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) {
        continue;
      }
      String n = m.getName();
      if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) {
        getters.put(decapitalize(n.substring(3)), m);
      } else if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) {
        getters.put(decapitalize(n.substring(2)), m);
      }
    }
    Map<String, Field> fields = new TreeMap<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        int mod = f.getModifiers();
        if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && !fields.containsKey(f.getName())) {
          fields.put(f.getName(), f);
        }
      }
    }
    Map<String, PropertyInfo> all = new TreeMap<>();
    for (String n : getters.keySet()) {
      all.put(n, new PropertyInfo(n, getters.get(n), fields.get(n)));
    }
    for (String n : fields.keySet()) {
      if (!all.containsKey(n)) {
        all.put(n, new PropertyInfo(n, null, fields.get(n)));
      }
    }
    properties = new ArrayList<>(all.values());
  }

  private static String decapitalize(String name) {
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  public static ClassInfo analyze(Class<?> type) {
    return cache.computeIfAbsent(type, ClassInfo::new);
  }

  public Collection<PropertyInfo> getProperties() {
    return properties;
  }

}
