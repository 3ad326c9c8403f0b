/*
 * Wraps an ApiResponse for Binder. writeToParcel stores the runtime class and then has
 * TypeParcelFactor write the object under it. The Parcel constructor reads the class first and has
 * the factor rebuild the response, so both halves depend on that order.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.ApiResponse;

public class ParcelResponse<T extends ApiResponse> implements Parcelable{
    private T response;

    public ParcelResponse(T response) {
        this.response = response;
    }

    protected ParcelResponse(Parcel in) {
        Class<?> parcelCls = (Class<?>) in.readSerializable();
        response = (T)TypeParcelFactor.getFactor().readFormParcel(in, parcelCls);
    }

    public static final Creator<ParcelResponse> CREATOR = new Creator<ParcelResponse>() {
        @Override
        public ParcelResponse createFromParcel(Parcel in) {
            return new ParcelResponse<>(in);
        }

        @Override
        public ParcelResponse[] newArray(int size) {
            return new ParcelResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Class clz;
        if (response == null){
            // With no response, the base ApiResponse class is written as the tag, which gives the
            // reader a class to decode with.
            clz = ApiResponse.class;
        }else {
            clz = response.getClass();
        }
        dest.writeSerializable(clz);
        TypeParcelFactor.getFactor().writeToParcel(dest, clz, response, flags);
    }

    public T getResponse() {
        return response;
    }
}
