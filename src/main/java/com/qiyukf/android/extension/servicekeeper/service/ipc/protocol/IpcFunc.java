/*
 * Binder callback with no arguments that signals one event to its owner. The Stub registers itself
 * for DESCRIPTOR so that same-process callers get it directly from asInterface. The Proxy sends a
 * blocking transaction that carries only the interface token and then waits for the reply.
 */
package com.qiyukf.android.extension.servicekeeper.service.ipc.protocol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcFunc extends IInterface {

    void invoke() throws RemoteException;

    abstract class Stub extends Binder implements IpcFunc {

        private static final String DESCRIPTOR = "com.qiyukf.android.extension.servicekeeper.service.ipc.tx.IPCFunc";

        @SuppressWarnings("unused")
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a matching local object is returned as is, and any other
         * binder is wrapped in a Proxy.
         */
        public static IpcFunc asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IpcFunc) {
                return (IpcFunc) iInterface;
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
                case TRANSACTION_invoke:
                    // Throws when the token written by the Proxy is not DESCRIPTOR, before invoke
                    // runs.
                    data.enforceInterface(DESCRIPTOR);
                    invoke();
                    // Marks success in the reply; the Proxy's readException consumes this marker.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IpcFunc {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void invoke() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the caller wait for the other side. A false return falls back
                    // to the default implementation when one is set, and that path skips
                    // readException.
                    if (!this.remote.transact(TRANSACTION_invoke, data, reply, 0)
                            && IpcFunc.Stub.getDefaultImpl() != null) {
                        IpcFunc.Stub.getDefaultImpl().invoke();
                        return;
                    }
                    // Rethrows an exception that the other side wrote into the reply, or reads the
                    // no-exception marker and returns.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public static IpcFunc sDefaultImpl;
        }

        public static IpcFunc getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
