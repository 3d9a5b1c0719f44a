package com.fsecure.spapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The two parts of one reputation answer: its ORSP part and its NRS part.
 */
public final class OrspNrsTuple implements Parcelable {
    public final String orsp;
    public final String nrs;

    public OrspNrsTuple(String orsp, String nrs) {
        this.orsp = orsp;
        this.nrs = nrs;
    }

    // Writes exactly what CREATOR reads, so the data that follows in a parcel stays in place.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orsp);
        dest.writeString(nrs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrspNrsTuple> CREATOR = new Creator<OrspNrsTuple>() {
        @Override
        public OrspNrsTuple createFromParcel(Parcel source) {
            return new OrspNrsTuple(source.readString(), source.readString());
        }

        @Override
        public OrspNrsTuple[] newArray(int size) {
            return new OrspNrsTuple[size];
        }
    };
}
