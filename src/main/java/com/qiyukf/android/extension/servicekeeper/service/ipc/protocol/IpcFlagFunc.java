/*
 * Binder callback that passes one boolean back to its owner. The Proxy sends the boolean as a
 * blocking call with a reply Parcel. The Stub side runs invokeWithFlag and then writes a
 * no-exception marker, so an exception written into the reply by the other side is rethrown to the
 * caller by readException.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcFlagFunc extends IInterface {

    void invokeWithFlag(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IpcFlagFunc {

        private static final String DESCRIPTOR = "com.qiyukf.android.extension.servicekeeper.service.ipc.tx.IPCFuncB";

        @SuppressWarnings("unused")
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * A null binder gives null. A local IpcFlagFunc registered for DESCRIPTOR is returned as
         * is; otherwise the binder is wrapped in a Proxy.
         */
        public static IpcFlagFunc asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IpcFlagFunc) {
                return (IpcFlagFunc) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_invoke:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true, matching the Proxy's 1 for true and 0 for
                    // false.
                    invokeWithFlag(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IpcFlagFunc {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void invokeWithFlag(boolean success) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    // Flags 0 makes this a two-way call that blocks until the other side has run.
                    // If transact returns false and a default implementation was set, that
                    // implementation receives the flag instead.
                    if (!this.remote.transact(TRANSACTION_invoke, data, reply, 0)
                            && IpcFlagFunc.Stub.getDefaultImpl() != null) {
                        IpcFlagFunc.Stub.getDefaultImpl().invokeWithFlag(success);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public static IpcFlagFunc sDefaultImpl;
        }

        public static IpcFlagFunc getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
