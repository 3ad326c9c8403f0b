/*
 * Wraps an ApiRequest or subclass for Binder. The runtime class is written first, then
 * TypeParcelFactor encodes the object under that class. The reading constructor reads the class
 * back and asks the factor to decode with it.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.ApiRequest;

public class ParcelRequest<T extends ApiRequest> implements Parcelable {

    T mRequest;

    public ParcelRequest(T request) {
        mRequest = request;
    }

    protected ParcelRequest(Parcel in) {
        Class<?> parcelCls = (Class<?>) in.readSerializable();
        mRequest = (T) TypeParcelFactor.getFactor().readFormParcel(in, parcelCls);
    }

    public static final Creator<ParcelRequest> CREATOR = new Creator<ParcelRequest>() {
        @Override
        public ParcelRequest createFromParcel(Parcel in) {
            return new ParcelRequest(in);
        }

        @Override
        public ParcelRequest[] newArray(int size) {
            return new ParcelRequest[size];
        }
    };

    public T getRequest() {
        return mRequest;
    }

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Class clz;
        if (mRequest != null) {
            clz = mRequest.getClass();
        } else {
            // A null request is tagged as ApiRequest.class so the receiver still reads a class
            // before the payload.
            clz = ApiRequest.class;
        }
        dest.writeSerializable(clz);
        TypeParcelFactor.getFactor().writeToParcel(dest, clz, mRequest, flags);
    }

}
