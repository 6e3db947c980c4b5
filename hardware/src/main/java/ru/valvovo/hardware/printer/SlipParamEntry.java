/*
 * Carries one slip line between components as a Parcelable: the key and value are written as two
 * strings and read back in the same order by CREATOR, and a null key or value comes back as null.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of a slip: a key and its value, or a value alone that prints centred.
 */
public class SlipParamEntry implements Parcelable {
    private final String key;
    private final String value;

    public SlipParamEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key goes first because createFromParcel reads the two strings by position, so
        // swapping these writes would swap key and value.
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<SlipParamEntry> CREATOR = new Parcelable.Creator<SlipParamEntry>() {
        @Override
        public SlipParamEntry createFromParcel(Parcel source) {
            return new SlipParamEntry(source.readString(), source.readString());
        }

        @Override
        public SlipParamEntry[] newArray(int size) {
            return new SlipParamEntry[size];
        }
    };
}
