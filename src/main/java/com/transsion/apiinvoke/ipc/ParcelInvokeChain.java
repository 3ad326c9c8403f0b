/*
 * Wraps an InvokeChain so it can cross a Binder call as a Parcelable. The chain is written and
 * read as one Java-serialized value, so the chain type must be Serializable and the reading
 * constructor expects exactly what writeToParcel wrote.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.InvokeChain;

/**
 * 调用链
 */
public class ParcelInvokeChain implements Parcelable {
    private final InvokeChain invokeChain;

    public ParcelInvokeChain(InvokeChain invokeChain) {
        this.invokeChain = invokeChain;
    }

    public InvokeChain invokeChain() {
        return invokeChain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Pairs with the Parcel constructor, which casts the result of readSerializable back to
        // InvokeChain.
        dest.writeSerializable(invokeChain);
    }

    protected ParcelInvokeChain(Parcel in) {
        this.invokeChain = (InvokeChain) in.readSerializable();
    }

    public static final Creator<ParcelInvokeChain> CREATOR = new Creator<ParcelInvokeChain>() {
        @Override
        public ParcelInvokeChain createFromParcel(Parcel in) {
            return new ParcelInvokeChain(in);
        }

        @Override
        public ParcelInvokeChain[] newArray(int size) {
            return new ParcelInvokeChain[size];
        }
    };
}
