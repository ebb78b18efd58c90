/*
 * Parcelable envelope holding a content object and an IpcRoute, which travel together across
 * processes. The public constructor starts with an empty route that senders can fill before
 * parceling. writeToParcel writes the content and then the route, and the Parcel constructor reads
 * them back in that order.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class IpcPack<Content extends Parcelable> implements Parcelable {

    private Content content;
    private IpcRoute route;

    public IpcPack(Content content) {
        this.content = content;
        this.route = new IpcRoute();
    }

    protected IpcPack(Parcel in) {
        // Content is loaded with IpcPack's class loader, so its class must be visible to that
        // loader. A null content or route comes back as null.
        this.content = in.readParcelable(IpcPack.class.getClassLoader());
        this.route = in.readParcelable(IpcRoute.class.getClassLoader());
    }

    public static final Creator<IpcPack> CREATOR = new Creator<IpcPack>() {
        @Override
        public IpcPack createFromParcel(Parcel in) {
            return new IpcPack(in);
        }

        @Override
        public IpcPack[] newArray(int size) {
            return new IpcPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.content, flags);
        dest.writeParcelable(this.route, flags);
    }

    public final Content getContent() {
        return content;
    }

    public final IpcRoute getRoute() {
        return route;
    }

    @Override
    public String toString() {
        return "IPCPack{" +
                "content=" + content +
                ", ipcRoute=" + route +
                '}';
    }
}
