package com.transsion.json;

import com.transsion.json.serializer.ArraySerializer;
import com.transsion.json.serializer.BooleanSerializer;
import com.transsion.json.serializer.ClassSerializer;
import com.transsion.json.serializer.EnumSerializer;
import com.transsion.json.serializer.IterableSerializer;
import com.transsion.json.serializer.MapSerializer;
import com.transsion.json.serializer.NullSerializer;
import com.transsion.json.serializer.NumberSerializer;
import com.transsion.json.serializer.ObjectSerializer;
import com.transsion.json.serializer.Serializer;
import com.transsion.json.serializer.SerializerRegistry;
import com.transsion.json.serializer.StringSerializer;
import com.transsion.json.serializer.ToStringSerializer;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

/**
 * The writer of one thread: the text written so far, the open arrays and objects, the path, and
 * the objects on the way down.
 */
public class JsonContext {

  private static final ThreadLocal<JsonContext> context = ThreadLocal.withInitial(JsonContext::new);

  private static final SerializerRegistry defaults = new SerializerRegistry();

  static {
    defaults.register(void.class, new NullSerializer());
    defaults.register(String.class, new StringSerializer());
    defaults.register(Character.class, new ToStringSerializer());
    defaults.register(Number.class, new NumberSerializer());
    defaults.register(Boolean.class, new BooleanSerializer());
    defaults.register(Class.class, new ClassSerializer());
    defaults.register(Enum.class, new EnumSerializer());
    defaults.register(Map.class, new MapSerializer());
    defaults.register(Iterable.class, new IterableSerializer());
    defaults.register(Arrays.class, new ArraySerializer());
    defaults.register(Object.class, new ObjectSerializer());
  }

  private final StringBuilder out = new StringBuilder();
  private final SerializerRegistry registry = new SerializerRegistry(defaults);
  private final LinkedList<TypeContext> typeContextStack = new LinkedList<>();
  private final LinkedList<Object> objectStack = new LinkedList<>();
  private JsonPath path = new JsonPath();
  private ChainedSet visits = new ChainedSet(null);
  private int depth;

  public static JsonContext get() {
    return context.get();
  }

  public void serialize(Object value) {
    if (depth++ == 0) {
      reset();
    }
    try {
      getSerializer(null, value).write(value);
    } catch (JsonException e) {
      throw e;
    } catch (Exception e) {
      throw new JsonException(String.format("%s: Error while trying to serialize.", path), e);
    } finally {
      depth--;
    }
  }

  private void reset() {
    out.setLength(0);
    typeContextStack.clear();
    objectStack.clear();
    path = new JsonPath();
    visits = new ChainedSet(null);
  }

  public Serializer getSerializer(PropertyInfo property, Object value) throws InstantiationException, IllegalAccessException {
    if (property != null && property.getTransformer() != null) {
      return property.getTransformer().newInstance();
    }
    return registry.forValue(value);
  }

  public boolean isKeyIncluded(String key, Object value) {
    return true;
  }

  public boolean isPropertyIncluded(PropertyInfo property) {
    return property.isIncluded();
  }

  public TypeContext writeOpenArray() {
    out.append('[');
    TypeContext typeContext = new TypeContext();
    typeContextStack.addFirst(typeContext);
    return typeContext;
  }

  public void writeCloseArray() {
    typeContextStack.removeFirst();
    out.append(']');
  }

  public TypeContext writeOpenObject() {
    out.append('{');
    TypeContext typeContext = new TypeContext();
    typeContextStack.addFirst(typeContext);
    return typeContext;
  }

  public void writeCloseObject() {
    typeContextStack.removeFirst();
    out.append('}');
  }

  public TypeContext peekTypeContext() {
    return typeContextStack.peekFirst();
  }

  public void writeComma() {
    out.append(',');
  }

  public void writeName(String name) {
    if (name == null) {
      out.append("null");
    } else {
      writeQuoted(name);
    }
    out.append(':');
  }

  public void write(String text) {
    out.append(text);
  }

  public void writeQuoted(String text) {
    out.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c == '\n') {
        out.append("\\n");
      } else if (c == '\r') {
        out.append("\\r");
      } else if (c == '\t') {
        out.append("\\t");
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    out.append('"');
  }

  public JsonPath getPath() {
    return path;
  }

  public ChainedSet getVisits() {
    return visits;
  }

  public void setVisits(ChainedSet visits) {
    this.visits = visits;
  }

  public LinkedList<Object> getObjectStack() {
    return objectStack;
  }

  /**
   * The text written so far.
   */
  @Override
  public String toString() {
    return out.toString();
  }

}
