// Stand-in for the vendor analytics SDK's event payload com.transsion.athena.data.TrackData
// (the SDK is not available off the device). It holds the values in a Bundle and is Parcelable.
package com.transsion.athena.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TrackData implements Parcelable {
    private final Bundle bundle;

    public TrackData() {
        bundle = new Bundle();
    }

    private TrackData(Bundle bundle) {
        this.bundle = bundle;
    }

    public TrackData l(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public TrackData d(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public TrackData f(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public TrackData j(String key, Long value) {
        if (value != null) bundle.putLong(key, value);
        return this;
    }

    public TrackData o(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public TrackData h(String key, Bundle value) {
        bundle.putBundle(key, value);
        return this;
    }

    public TrackData n(String key, Bundle value) {
        bundle.putBundle(key, value);
        return this;
    }

    public TrackData n(String key, List<Bundle> values) {
        bundle.putParcelableArrayList(key, values == null ? null : new ArrayList<>(values));
        return this;
    }

    /** The values set so far. */
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String toString() {
        return bundle.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel in) {
            return new TrackData(in.readBundle(TrackData.class.getClassLoader()));
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
