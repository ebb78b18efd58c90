/*
 * Binder interface of the IPC server, with five calls: connect, disconnect, dispatch, subscribe
 * and unsubscribe. Callers hold a Proxy that flattens the arguments into a Parcel and sends one of
 * five transaction codes. The server's Stub.onTransact reads the arguments back in the same order
 * and calls the abstract method. Every Proxy call is one-way with no reply, so callers do not
 * block and hear nothing about failures on the server side. Nullable Parcelables travel behind a 1
 * or 0 presence int, and IpcFunc and IpcFlagFunc callbacks travel as strong binders that the
 * server can call back.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcServer extends IInterface {

    void connect(SkcSerial skcSerial, ClientBinderWrapper clientWrapper, IpcFunc ipcFn) throws RemoteException;

    void disconnect(SkcSerial skcSerial, ClientBinderWrapper clientWrapper, IpcFunc ipcFn) throws RemoteException;

    void dispatch(String toClientUniqueId, String fromClientUniqueId, IpcPack ipcPack) throws RemoteException;

    void subscribe(IpcPack ipcPack, IpcFlagFunc ipcFlagFn) throws RemoteException;

    void unsubscribe(IpcPack ipcPack, IpcFlagFunc ipcFlagFn) throws RemoteException;

    abstract class Stub extends Binder implements IpcServer {

        /**
         * Every Proxy call writes this interface token first, and enforceInterface checks it.
         * Client and server must use the identical string.
         */
        private static final String DESCRIPTOR = "com.qiyukf.android.extension.servicekeeper.service.ipc.tx.IPCServer";

        @SuppressWarnings("unused")
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = TRANSACTION_connect + 1;
        static final int TRANSACTION_dispatch = TRANSACTION_disconnect + 1;
        static final int TRANSACTION_subscribe = TRANSACTION_dispatch + 1;
        static final int TRANSACTION_unsubscribe = TRANSACTION_subscribe + 1;

        public Stub() {
            // Registering for DESCRIPTOR lets asInterface hand this object directly to callers in
            // the same process, with no Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Otherwise it returns the local IpcServer for DESCRIPTOR if
         * present, or else a Proxy that marshals each call.
         */
        public static IpcServer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IpcServer) {
                return (IpcServer) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token and then reads in the exact order that its Proxy method
            // wrote. Unknown codes go to Binder.onTransact. No case writes to reply, which matches
            // the one-way calls.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_connect:
                    data.enforceInterface(DESCRIPTOR);
                    SkcSerial connectSerial = null;
                    // The presence flag works this way: nonzero means a serialized SkcSerial
                    // follows, and zero leaves the serial null. The serial is read through CREATOR
                    // directly because the Proxy wrote it with writeToParcel, without the
                    // class-name header that writeParcelable adds.
                    if (data.readInt() != 0) {
                        connectSerial = SkcSerial.CREATOR.createFromParcel(data);
                    }
                    ClientBinderWrapper connectWrapper = null;
                    if (data.readInt() != 0) {
                        // The wrapper's own parcel carries a second SkcSerial and the client
                        // binder as a strong reference.
                        connectWrapper = ClientBinderWrapper.CREATOR.createFromParcel(data);
                    }
                    // A null binder written by the Proxy comes back as a null IpcFunc. Otherwise
                    // the callback is a Proxy for calling into the client, or the object itself
                    // when it lives in this process.
                    IpcFunc connectFn = IpcFunc.Stub.asInterface(data.readStrongBinder());

                    connect(connectSerial, connectWrapper, connectFn);
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    SkcSerial disconnectSerial = null;
                    // Uses the same layout as connect: an optional serial, an optional wrapper,
                    // then the callback binder.
                    if (data.readInt() != 0) {
                        disconnectSerial = SkcSerial.CREATOR.createFromParcel(data);
                    }
                    ClientBinderWrapper disconnectWrapper = null;
                    if (data.readInt() != 0) {
                        disconnectWrapper = ClientBinderWrapper.CREATOR.createFromParcel(data);
                    }
                    IpcFunc disconnectFn = IpcFunc.Stub.asInterface(data.readStrongBinder());

                    disconnect(disconnectSerial, disconnectWrapper, disconnectFn);
                    return true;
                case TRANSACTION_dispatch:
                    data.enforceInterface(DESCRIPTOR);
                    // The target and source ids are plain strings and may be null. The pack
                    // follows behind its presence flag.
                    String toClientUniqueId = data.readString();
                    String fromClientUniqueId = data.readString();
                    IpcPack dispatchPack = null;
                    if (data.readInt() != 0) {
                        dispatchPack = IpcPack.CREATOR.createFromParcel(data);
                    }

                    // dispatchPack is null when the flag was 0, and the implementation receives it
                    // as is.
                    dispatch(toClientUniqueId, fromClientUniqueId, dispatchPack);
                    return true;
                case TRANSACTION_subscribe:
                    data.enforceInterface(DESCRIPTOR);
                    // Subscribe and unsubscribe share one layout: an optional pack, then an
                    // IpcFlagFunc binder that may be null.
                    IpcPack subscribePack = null;
                    if (data.readInt() != 0) {
                        subscribePack = IpcPack.CREATOR.createFromParcel(data);
                    }
                    IpcFlagFunc subscribeFn = IpcFlagFunc.Stub.asInterface(data.readStrongBinder());

                    subscribe(subscribePack, subscribeFn);
                    return true;
                case TRANSACTION_unsubscribe:
                    data.enforceInterface(DESCRIPTOR);
                    IpcPack unsubscribePack = null;
                    if (data.readInt() != 0) {
                        unsubscribePack = IpcPack.CREATOR.createFromParcel(data);
                    }
                    IpcFlagFunc unsubscribeFn = IpcFlagFunc.Stub.asInterface(data.readStrongBinder());

                    unsubscribe(unsubscribePack, unsubscribeFn);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation that holds the remote binder and turns each method into a
         * one-way transaction.
         */
        private static final class Proxy implements IpcServer {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void connect(SkcSerial skcSerial, ClientBinderWrapper clientWrapper, IpcFunc ipcFn) throws RemoteException {
                // Parcel.obtain takes a pooled Parcel. The finally block recycles it on every
                // path, including after a RemoteException from transact.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Writes 1 followed by the serial's fields, or 0 alone, matching the presence
                    // check in onTransact.
                    if (skcSerial != null) {
                        data.writeInt(1);
                        skcSerial.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (clientWrapper != null) {
                        data.writeInt(1);
                        clientWrapper.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null callback is sent as a null binder, which asInterface on the server
                    // turns back into null.
                    data.writeStrongBinder(ipcFn != null ? ipcFn.asBinder() : null);

                    // Flag 1 is FLAG_ONEWAY and reply is null, so this returns once the
                    // transaction is queued. Only a false return from transact, with a default
                    // implementation set, reroutes the call to that implementation.
                    if (!this.remote.transact(TRANSACTION_connect, data, null, 1)
                            && IpcServer.Stub.getDefaultImpl() != null) {
                        IpcServer.Stub.getDefaultImpl().connect(skcSerial, clientWrapper, ipcFn);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void disconnect(SkcSerial skcSerial, ClientBinderWrapper clientWrapper, IpcFunc ipcFn) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    if (skcSerial != null) {
                        data.writeInt(1);
                        skcSerial.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (clientWrapper != null) {
                        data.writeInt(1);
                        clientWrapper.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcFn != null ? ipcFn.asBinder() : null);

                    // Uses the same one-way send and default-implementation fallback as connect,
                    // under code TRANSACTION_disconnect.
                    if (!this.remote.transact(TRANSACTION_disconnect, data, null, 1)
                            && IpcServer.Stub.getDefaultImpl() != null) {
                        IpcServer.Stub.getDefaultImpl().disconnect(skcSerial, clientWrapper, ipcFn);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void dispatch(String toClientUniqueId, String fromClientUniqueId, IpcPack ipcPack) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The strings go first, in the order onTransact reads them: the target id,
                    // then the source id.
                    data.writeString(toClientUniqueId);
                    data.writeString(fromClientUniqueId);
                    if (ipcPack != null) {
                        data.writeInt(1);
                        ipcPack.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Because this call is one-way, a true from send in ObservableDispatcher shows
                    // only that this call did not throw.
                    if (!this.remote.transact(TRANSACTION_dispatch, data, null, 1)
                            && IpcServer.Stub.getDefaultImpl() != null) {
                        IpcServer.Stub.getDefaultImpl().dispatch(toClientUniqueId, fromClientUniqueId, ipcPack);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void subscribe(IpcPack ipcPack, IpcFlagFunc ipcFlagFn) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (ipcPack != null) {
                        data.writeInt(1);
                        ipcPack.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The callback binder follows the pack, so the server receives a binder it can
                    // invoke with a boolean.
                    data.writeStrongBinder(ipcFlagFn != null ? ipcFlagFn.asBinder() : null);
                    if (!this.remote.transact(TRANSACTION_subscribe, data, null, 1)
                            && IpcServer.Stub.getDefaultImpl() != null) {
                        IpcServer.Stub.getDefaultImpl().subscribe(ipcPack, ipcFlagFn);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unsubscribe(IpcPack ipcPack, IpcFlagFunc ipcFlagFn) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (ipcPack != null) {
                        data.writeInt(1);
                        ipcPack.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcFlagFn != null ? ipcFlagFn.asBinder() : null);
                    // Uses the same one-way send as subscribe, under code TRANSACTION_unsubscribe.
                    if (!this.remote.transact(TRANSACTION_unsubscribe, data, null, 1)
                            && IpcServer.Stub.getDefaultImpl() != null) {
                        IpcServer.Stub.getDefaultImpl().unsubscribe(ipcPack, ipcFlagFn);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Stays null unless other code assigns it. getDefaultImpl exposes it for the fallback
             * when transact returns false.
             */
            public static IpcServer sDefaultImpl;
        }

        public static IpcServer getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
