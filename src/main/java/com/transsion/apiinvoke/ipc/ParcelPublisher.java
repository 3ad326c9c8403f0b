/*
 * Moves a Publisher across Binder in a tagged layout: a "version:N" string followed by the
 * serialized Publisher. When reading, a colon in the first string selects that layout; otherwise
 * the reader uses a plain three-string layout holding the host pair and the matcher.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.subscribe.Publisher;

public class ParcelPublisher implements Parcelable {
    private Publisher publisher;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int VERSION = 1;
    /**
     * Set only when the tagged layout is read; it stays 0 for the plain layout and for instances
     * built from a Publisher.
     */
    public int version = 0;

    public ParcelPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    protected ParcelPublisher(Parcel in) {
        publisher = new Publisher();
        // 支持向后兼容，后续如果再修改要升级version
        String data = in.readString();
        if (data.contains(":")) {
            //获取对应的version
            version = Integer.parseInt(data.split(":")[1]);
            publisher = (Publisher) in.readSerializable();
        } else {
            //如果不存在":"，说明是老版本发来的，那么传输的顺序不一样
            publisher.host = new Publisher.Host(data, in.readString());
            publisher.matcher = in.readString();
        }

    }

    public static final Creator<ParcelPublisher> CREATOR = new Creator<ParcelPublisher>() {
        @Override
        public ParcelPublisher createFromParcel(Parcel in) {
            return new ParcelPublisher(in);
        }

        @Override
        public ParcelPublisher[] newArray(int size) {
            return new ParcelPublisher[size];
        }
    };

    public Publisher getPublisher() {
        return publisher;
    }

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //为了保证版本兼容性，使用以下格式，字符串前缀为version:
        dest.writeString("version:" + VERSION);
        dest.writeSerializable(publisher);
    }
}
