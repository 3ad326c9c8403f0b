/*
 * A Parcelable creator that rebuilds a Feature from a SafeParcel-encoded Parcel. createFromParcel
 * reads the object header to find where the object ends, then loops over field headers: id 1 is
 * the name string, id 2 an int and id 3 a long. Any other id is skipped, so extra fields do not
 * stop the read. Fields absent from the parcel keep the defaults null, 0 and -1.
 */
package f0;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class c_2 implements Parcelable.Creator<Feature> {
    @Override
    public final Feature createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int intValue = 0;
        long longValue = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                intValue = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                longValue = SafeParcelReader.readLong(parcel, header);
            }
        }
        // This confirms that the loop stopped exactly at the end declared in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, intValue, longValue);
    }

    @Override
    public final Feature[] newArray(int size) {
        return new Feature[size];
    }
}
