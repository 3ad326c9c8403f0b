/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;

import java.io.Serializable;

/** Writes and reads the bus's data objects to and from a Parcel, as Serializable. */
public class TypeParcelFactor {
    private static final TypeParcelFactor INSTANCE = new TypeParcelFactor();

    public static TypeParcelFactor getFactor() {
        return INSTANCE;
    }

    public Object readFormParcel(Parcel in, Class<?> cls) {
        Object value = in.readSerializable();
        return value == null || cls == null || cls.isInstance(value) ? value : null;
    }

    public void writeToParcel(Parcel dest, Class<?> cls, Object value, int flags) {
        dest.writeSerializable((Serializable) value);
    }
}
