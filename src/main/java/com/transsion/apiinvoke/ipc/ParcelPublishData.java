/*
 * Carries a PublishData across Binder as a Class tag followed by a payload, both handled through
 * TypeParcelFactor. Reading takes the tag first and passes it to the factor to rebuild the object,
 * so both sides must keep that order.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.subscribe.PublishData;

public class ParcelPublishData implements Parcelable {
    private PublishData publishData;

    public ParcelPublishData(PublishData data) {
        this.publishData = data;
    }

    protected ParcelPublishData(Parcel in) {
        Class<?> parcelCls = (Class<?>) in.readSerializable();
        // The class read on the line above selects how the factor decodes the rest of the parcel.
        publishData = (PublishData) TypeParcelFactor.getFactor().readFormParcel(in, parcelCls);
    }

    /**
     * Leaves publishData null until setPublishData is called.
     */
    public ParcelPublishData() {
    }

    public static final Creator<ParcelPublishData> CREATOR = new Creator<ParcelPublishData>() {
        @Override
        public ParcelPublishData createFromParcel(Parcel in) {
            return new ParcelPublishData(in);
        }

        @Override
        public ParcelPublishData[] newArray(int size) {
            return new ParcelPublishData[size];
        }
    };

    public PublishData getPublishData() {
        return publishData;
    }

    public void setPublishData(PublishData publishData) {
        this.publishData = publishData;
    }

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the declared PublishData class, not publishData.getClass(), so the receiver
        // decodes with that one type whatever the runtime subclass.
        dest.writeSerializable(PublishData.class);
        TypeParcelFactor.getFactor().writeToParcel(dest, PublishData.class, publishData, flags);
    }
}
