package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 写parcel的工具方法, 每个字段带有字段头
 */
public class ParcelWriter {

  /**
   * Pass the returned position to finishObjectHeader after all fields are written, so the object's
   * total length gets filled in.
   */
  public static int beginObjectHeader(Parcel parcel) {
    return writeHeaderStart(parcel, 20293);
  }

  public static void finishObjectHeader(Parcel parcel, int header) {
    finishHeader(parcel, header);
  }

  /**
   * Booleans take a 4-byte int, 1 or 0, under a short header of size 4.
   */
  public static void writeBoolean(Parcel parcel, int fieldId, boolean val) {
    writeHeader(parcel, fieldId, 4);
    parcel.writeInt(val ? 1 : 0);
  }

  public static void writeBundle(
    Parcel parcel, int fieldId, Bundle bundle, boolean isRequired
  ) {
    // A null optional field writes nothing. A null required field writes a short header of size 0,
    // so a reader sees the field present but empty.
    if (bundle == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeBundle(bundle);

    finishHeader(parcel, header);
  }

  public static void writeFloat(Parcel parcel, int fieldId, float val) {
    writeHeader(parcel, fieldId, 4);
    parcel.writeFloat(val);
  }

  public static void writeBinder(
          Parcel parcel, int fieldId, IBinder binder, boolean isRequired
  ) {
    if (binder == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeStrongBinder(binder);

    finishHeader(parcel, header);
  }

  public static void writeInt(Parcel parcel, int fieldId, int val) {
    writeHeader(parcel, fieldId, 4);
    parcel.writeInt(val);
  }

  public static void writeIntArray(
          Parcel parcel, int fieldId, int[] array, boolean isRequired
  ) {
    if (array == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeIntArray(array);

    finishHeader(parcel, header);
  }

  public static void writeLong(Parcel parcel, int fieldId, long val) {
    writeHeader(parcel, fieldId, 8);
    parcel.writeLong(val);
  }

  public static void writeParcel(
          Parcel parcel, int fieldId, Parcel parcelToBeAppended, boolean isRequired
  ) {
    if (parcelToBeAppended == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    // Copies the other parcel's full contents from offset 0 to its dataSize, whatever its current
    // position.
    parcel.appendFrom(parcelToBeAppended, 0 /* offset */, parcelToBeAppended.dataSize());

    finishHeader(parcel, header);
  }

  public static void writeParcelable(
    Parcel parcel,
    int fieldId,
    Parcelable parcelable,
    int parcelableFlags, boolean isRequired
  ) {
    if (parcelable == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcelable.writeToParcel(parcel, parcelableFlags);

    finishHeader(parcel, header);
  }

  public static void writeString(
          Parcel parcel, int fieldId, String val, boolean isRequired
  ) {
    if (val == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeString(val);

    finishHeader(parcel, header);
  }

  public static void writeStringArray(
          Parcel parcel, int fieldId, String[] val, boolean isRequired
  ) {
    if (val == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeStringArray(val);

    finishHeader(parcel, header);
  }

  public static void writeStringList(
          Parcel parcel, int fieldId, List<String> val, boolean isRequired
  ) {
    if (val == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    parcel.writeStringList(val);

    finishHeader(parcel, header);
  }

  public static <T extends Parcelable> void writeParcelableArray(
          Parcel parcel, int fieldId, T[] array, int parcelableFlags, boolean isRequired
  ) {
    if (array == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    int length = array.length;
    // The element count comes first inside the field, so a reader knows how many entries follow.
    parcel.writeInt(length);

    for (int i = 0; i < length; i++) {
      T parcelable = array[i];

      // A null element is a single 0 int. A non-null one is its byte length followed by its data.
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        writePartialParcelable(parcel, parcelable, parcelableFlags);
      }
    }

    finishHeader(parcel, header);
  }

  public static <T extends Parcelable> void writeParcelableList(
          Parcel parcel, int fieldId, List<T> list, boolean isRequired
  ) {
    if (list == null) {
      if (isRequired) {
        writeHeader(parcel, fieldId, 0);
      }
      return;
    }

    int header = writeHeaderStart(parcel, fieldId);

    int length = list.size();
    parcel.writeInt(length);

    for (int i = 0; i < length; i++) {
      T parcelable = list.get(i);
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        // List elements are always written with flags 0, unlike the array variant.
        writePartialParcelable(parcel, parcelable, 0 /* parcelableFlags */);
      }
    }

    finishHeader(parcel, header);
  }

  /**
   * Writes the beginning of the header. This needs to be called before {@link #finishHeader(Parcel,
   * int)}.
   *
   * @param parcel The parcel to write the header to.
   * @param fieldId The field id we are writing.
   * @return The position right before we write the data.
   */
  private static int writeHeaderStart(Parcel parcel, int fieldId) {
    // The field id sits in the low 16 bits, and 0xffff in the high bits marks that a separate
    // length int follows. For example, field 3 becomes 0xffff0003. The id must fit in 16 bits.
    parcel.writeInt(fieldId | 0xffff0000);
    // This is a placeholder for the data length, overwritten by finishHeader.
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  /**
   * Finishes writing the header to the parcel.
   *
   * @param parcel The parcel to write the header to.
   * @param startPosition The position returned by {@link #writeHeaderStart(Parcel, int)} where
   *     writing the data started.
   */
  private static void finishHeader(Parcel parcel, int startPosition) {
    // we need the position right after writing the data but also need to move to before where we
    // write the header.
    final int endPosition = parcel.dataPosition();

    // The placeholder sits 4 bytes before the data start. For example, with the header at 100 and
    // the placeholder at 104, data starts at 108; if it ends at 120, 12 is written at 104.
    parcel.setDataPosition(startPosition - 4);
    parcel.writeInt(endPosition - startPosition);

    // back to where it was.
    parcel.setDataPosition(endPosition);
  }

  /** Write a header based on the datatype we are going to write. */
  private static void writeHeader(Parcel parcel, int fieldId, int dataSize) {
    // The short form packs the size into the high 16 bits. For example, field 2 with size 4 gives
    // 0x00040002. The id must fit in 16 bits, and the size must stay below 0xffff, which marks the
    // long form.
    int header = fieldId | (dataSize << 16);
    parcel.writeInt(header);
  }

  /**
   * Writes a partial header. It will store the exact size of the parcelable that is written so we
   * can skip those parcelables that we do not know about when reading.
   */
  private static <T extends Parcelable> void writePartialParcelable(
          Parcel parcel, T parcelable, int parcelableFlags) {
    // The int written here is a placeholder. It is replaced by the element's byte length, so a
    // reader can skip unknown parcelables; for example, 24 bytes of data are preceded by 24.
    int previousSize = parcel.dataPosition();
    parcel.writeInt(1);

    int dataStartPosition = parcel.dataPosition();
    parcelable.writeToParcel(parcel, parcelableFlags);
    int dataFinalPosition = parcel.dataPosition();

    parcel.setDataPosition(previousSize);
    parcel.writeInt(dataFinalPosition - dataStartPosition);
    parcel.setDataPosition(dataFinalPosition);
  }

}
