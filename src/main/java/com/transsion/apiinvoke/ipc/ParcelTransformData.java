/*
 * Carries a TransformData subtype across Binder as a class tag followed by a payload that
 * TypeParcelFactor encodes for that class. The reader reads the tag, then lets the factor decode
 * the payload with it.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.TransformData;

public class ParcelTransformData<T extends TransformData> implements Parcelable {
    T data;

    public ParcelTransformData(T data) {
        this.data = data;
    }

    protected ParcelTransformData(Parcel in) {
        Class<?> parcelCls = (Class<?>) in.readSerializable();
        data = (T) TypeParcelFactor.getFactor().readFormParcel(in, parcelCls);
    }

    public static final Creator<ParcelTransformData> CREATOR = new Creator<ParcelTransformData>() {
        @Override
        public ParcelTransformData createFromParcel(Parcel in) {
            return new ParcelTransformData<>(in);
        }

        @Override
        public ParcelTransformData[] newArray(int size) {
            return new ParcelTransformData[size];
        }
    };

    @Override
    public int describeContents() {
        // Reports 0 here, while the request, response and publish wrappers report 1.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Class clz;
        if (data != null) {
            clz = data.getClass();
        } else {
            // A null payload is tagged as TransformData.class, so the reader always finds a tag.
            clz = TransformData.class;
        }
        dest.writeSerializable(clz);
        TypeParcelFactor.getFactor().writeToParcel(dest, clz, data, flags);
    }

    public T getData() {
        return data;
    }
}
