package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelHelper {

    /**
     * Reads a presence flag (0 means null), then the value through its creator.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }
}
