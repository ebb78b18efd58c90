/*
 * Pairs a client's SkcSerial with its binder so that both can cross processes in one Parcelable.
 * writeToParcel writes the serial and then the binder as a strong reference, and the Parcel
 * constructor reads them back in that same order. Identity for equals and hashCode rests on the
 * serial alone.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.qiyukf.android.extension.util.ObjectUtils;

import java.util.Arrays;

public final class ClientBinderWrapper implements Parcelable {

    private SkcSerial skcSerial;
    private IBinder binder;

    public ClientBinderWrapper(SkcSerial skcSerial, IBinder binder) {
        this.skcSerial = skcSerial;
        this.binder = binder;
    }

    protected ClientBinderWrapper(Parcel in) {
        this.skcSerial = in.readParcelable(SkcSerial.class.getClassLoader());
        this.binder = in.readStrongBinder();
    }

    public static final Creator<ClientBinderWrapper> CREATOR = new Creator<ClientBinderWrapper>() {
        @Override
        public ClientBinderWrapper createFromParcel(Parcel in) {
            return new ClientBinderWrapper(in);
        }

        @Override
        public ClientBinderWrapper[] newArray(int size) {
            return new ClientBinderWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.skcSerial, flags);
        dest.writeStrongBinder(this.binder);
    }

    @Override
    public String toString() {
        return "ClientBinderWrapper{" +
                "skcSerial=" + skcSerial +
                ", binder=" + binder +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClientBinderWrapper that = (ClientBinderWrapper) o;
        // 判断客户端是否相同使用skc的唯一序列号
        return ObjectUtils.equals(skcSerial, that.skcSerial);
    }

    @Override
    public int hashCode() {
        // The hash of a one-element array is 31 plus the serial's hash, or exactly 31 when the
        // serial is null, which keeps it consistent with equals.
        return Arrays.hashCode(new Object[]{skcSerial});
    }

    public IBinder getBinder() {
        return binder;
    }
}
