/*
 * Rebuilds a FavaDiagnosticsEntity from a SafeParcel-encoded Parcel and makes typed arrays for it.
 * createFromParcel reads the object header to learn where the payload ends, then reads field
 * headers in a loop and dispatches on field id: fields 1 and 3 are ints and field 2 is a string.
 * Fields that never appear keep their defaults of 0 or null.
 */
package diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int firstInt = 0;
        String stringValue = null;
        int secondInt = 0;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1 -> {
                    firstInt = SafeParcelReader.readInt(parcel, header);
                }
                case 2 -> {
                    stringValue = SafeParcelReader.createString(parcel, header);
                }
                case 3 -> {
                    secondInt = SafeParcelReader.readInt(parcel, header);
                }
                // Skipping unknown ids lets a parcel that carries extra fields still decode.
                default -> {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(firstInt, stringValue, secondInt);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }

}
