/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;

/** One request parameter: its declared type and its value. */
public class TypeValuePair<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Class type;
    public final T value;

    private TypeValuePair(Class type, T value) {
        this.type = type;
        this.value = value;
    }

    public static TypeValuePair empty() {
        return new TypeValuePair<>(Object.class, null);
    }

    public static TypeValuePair createNoNull(Object data) {
        return new TypeValuePair<>(data.getClass(), data);
    }

    public static <T> TypeValuePair<T> createTypeMapping(T data) {
        return new TypeValuePair<>(data != null ? data.getClass() : Object.class, data);
    }
}
