/*
 * Parcelable carrier for a single string, read through getSerial. Instances are built only from a
 * Parcel, via CREATOR or the constructor. writeToParcel writes back the same one string the
 * constructor reads, so a null serial stays null.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SerialHolder implements Parcelable {

    private String serial;

    protected SerialHolder(Parcel in) {
        this.serial = in.readString();
    }

    public static final Creator<SerialHolder> CREATOR = new Creator<SerialHolder>() {
        @Override
        public SerialHolder createFromParcel(Parcel in) {
            return new SerialHolder(in);
        }

        @Override
        public SerialHolder[] newArray(int size) {
            return new SerialHolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serial);
    }

    public String getSerial() {
        return serial;
    }
}
