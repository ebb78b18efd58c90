/*
 * Carries one serial string across process boundaries as a Parcelable: writeToParcel writes the
 * string, and CREATOR rebuilds an instance by reading it back. The write and the read must stay in
 * the same order. A null serial is allowed, and equals and hashCode treat it consistently.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The unique serial of a service-keeper client, sent across processes; two serials are equal when
 * their strings are.
 */
public final class SkcSerial implements Parcelable {

    private final String serial;

    /**
     * This is the only constructor, so instances are created only through CREATOR.
     */
    private SkcSerial(Parcel in) {
        this.serial = in.readString();
    }

    public static final Creator<SkcSerial> CREATOR = new Creator<SkcSerial>() {
        @Override
        public SkcSerial createFromParcel(Parcel in) {
            return new SkcSerial(in);
        }

        @Override
        public SkcSerial[] newArray(int size) {
            return new SkcSerial[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serial);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkcSerial && java.util.Objects.equals(serial, ((SkcSerial) o).serial);
    }

    @Override
    public int hashCode() {
        // A null serial hashes to 0, which agrees with equals, where two null serials are equal.
        return serial == null ? 0 : serial.hashCode();
    }
}
