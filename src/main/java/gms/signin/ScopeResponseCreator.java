package gms.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

/**
 * Safe parcelable helper class.
 */
public final class ScopeResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> list = null;
        String accessToken = null;

        // Reads fields until the position reaches end. Values 1 and 2 of getFieldId(header) fill list
        // and accessToken, and any other value goes to skipUnknownField. A repeated value overwrites the earlier one,
        // and an absent one stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    list = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    accessToken = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, accessToken);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zag[i];
    }

}
