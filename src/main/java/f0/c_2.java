package f0;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class c_2 implements Parcelable.Creator<Feature> {
    @Override
    public final Feature createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.E(parcel);
        String name = null;
        int intValue = 0;
        long longValue = -1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.y(parcel);
            int fieldId = SafeParcelReader.u(header);
            if (fieldId == 1) {
                name = SafeParcelReader.o(parcel, header);
            } else if (fieldId == 2) {
                intValue = SafeParcelReader.A(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.D(parcel, header);
            } else {
                longValue = SafeParcelReader.B(parcel, header);
            }
        }
        SafeParcelReader.t(parcel, end);
        return new Feature(name, intValue, longValue);
    }

    @Override
    public final Feature[] newArray(int size) {
        return new Feature[size];
    }
}
