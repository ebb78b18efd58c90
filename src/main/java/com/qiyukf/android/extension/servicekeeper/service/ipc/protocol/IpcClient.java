/*
 * Binder interface through which an IpcPack, tagged with an SkcSerial string, is pushed to a
 * client. The nested Stub receives the transaction in the client process and calls onReceive. The
 * Proxy, which the caller holds, packs the same fields into a Parcel and sends them as a one-way
 * call, so the caller never waits for the client and gets no reply.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IPC Client 客户端接收服务端的接收接口
 */
public interface IpcClient extends IInterface {

    void onReceive(String skcSerial, IpcPack pack) throws RemoteException;

    abstract class Stub extends Binder implements IpcClient {

        private static final String DESCRIPTOR = "com.qiyukf.android.extension.servicekeeper.service.ipc.tx.IPCClient";

        @SuppressWarnings("unused")
        static final int TRANSACTION_onReceive = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object for DESCRIPTOR, so asInterface on this binder within the same
            // process returns the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local object registered for DESCRIPTOR is returned directly,
         * and any other binder is wrapped in a Proxy.
         */
        public static IpcClient asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IpcClient) {
                return (IpcClient) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceive:
                    // Rejects a Parcel whose interface token is not DESCRIPTOR. The reads that
                    // follow must match the Proxy's write order: the string, then the presence
                    // flag, then the pack.
                    data.enforceInterface(DESCRIPTOR);
                    String skcSerial = data.readString();
                    IpcPack pack = null;
                    if (data.readInt() != 0) {
                        pack = IpcPack.CREATOR.createFromParcel(data);
                    }
                    onReceive(skcSerial, pack);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IpcClient {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onReceive(String skcSerial, IpcPack pack) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(skcSerial);
                    if (pack != null) {
                        data.writeInt(1);
                        pack.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 1 is IBinder.FLAG_ONEWAY and the reply Parcel is null. When transact
                    // returns false, a default implementation, if one was set, receives the call
                    // instead.
                    if (!this.remote.transact(TRANSACTION_onReceive, data, null, 1)
                            && IpcClient.Stub.getDefaultImpl() != null) {
                        IpcClient.Stub.getDefaultImpl().onReceive(skcSerial, pack);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Stays null unless other code assigns it; it is consulted only when transact reports
             * failure.
             */
            public static IpcClient sDefaultImpl;
        }

        public static IpcClient getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
