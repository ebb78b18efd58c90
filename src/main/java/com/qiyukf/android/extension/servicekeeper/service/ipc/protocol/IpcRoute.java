/*
 * Routing metadata attached to each IpcPack: the sender's SkcSerial plus two Bundles. A new route
 * has all three fields null, and only the serial has a setter here. writeToParcel writes the
 * serial, paramExtra and receiveExtra in that order, and the Parcel constructor must read them the
 * same way.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class IpcRoute implements Parcelable {

    // 发送方的 SKC 序列号
    private SkcSerial skcSerial;

    private Bundle paramExtra;
    private Bundle receiveExtra;

    public IpcRoute() {
    }

    protected IpcRoute(Parcel in) {
        this.skcSerial = in.readParcelable(SkcSerial.class.getClassLoader());
        // A Bundle written as null reads back as null, so routes with unset extras survive the
        // round trip.
        this.paramExtra = in.readBundle();
        this.receiveExtra = in.readBundle();
    }

    public static final Creator<IpcRoute> CREATOR = new Creator<IpcRoute>() {
        @Override
        public IpcRoute createFromParcel(Parcel in) {
            return new IpcRoute(in);
        }

        @Override
        public IpcRoute[] newArray(int size) {
            return new IpcRoute[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.skcSerial, flags);
        dest.writeBundle(this.paramExtra);
        dest.writeBundle(this.receiveExtra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * IPC 调用过程中额外的参数数据
     */
    public final Bundle getParamExtra() {
        return paramExtra;
    }

    /**
     * [发送方的 SKC 序列号]
     */
    public final SkcSerial getSkcSerial() {
        return skcSerial;
    }

    /**
     * Replaces the serial; the no-argument constructor leaves it null until this is called.
     */
    public final void setSkcSerial(SkcSerial skcSerial) {
        this.skcSerial = skcSerial;
    }

    @Override
    public String toString() {
        return "IPCRoute{" +
                "fromSKCSerial=" + skcSerial +
                ", paramExtra=" + paramExtra +
                ", receiveExtra=" + receiveExtra +
                '}';
    }
}
