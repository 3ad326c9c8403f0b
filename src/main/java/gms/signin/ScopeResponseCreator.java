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
        int end = SafeParcelReader.E(parcel);
        ArrayList<String> list = null;
        String accessToken = null;

        // Reads fields until the position reaches end. Values 1 and 2 of u(header) fill list and
        // accessToken, and any other value goes to D. A repeated value overwrites the earlier one,
        // and an absent one stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.y(parcel);
            switch (SafeParcelReader.u(header)) {
                case 1:
                    list = SafeParcelReader.q(parcel, header);
                    break;
                case 2:
                    accessToken = SafeParcelReader.o(parcel, header);
                    break;
                default:
                    SafeParcelReader.D(parcel, header);
            }
        }

        SafeParcelReader.t(parcel, end);
        return new zag(list, accessToken);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zag[i];
    }

}
