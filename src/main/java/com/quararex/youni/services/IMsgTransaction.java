/*
 * Defines a Binder interface for grouping message ids into transactions. It has a Stub base class
 * that a service subclasses and a Proxy2 class that forwards calls to another process. Callers get
 * an object from Stub.asInterface. Each proxy call writes the interface token and its long
 * arguments into a parcel, sends it under a fixed code, and reads back either an exception or a
 * long result. On the receiving side, onTransact checks the token, reads the arguments in the same
 * order, calls the subclass's method and writes the reply. The code numbers and argument order
 * must match in Proxy2 and onTransact.
 */
package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMsgTransaction extends IInterface {
    /**
     * Base class for the service side; subclasses supply the five methods and receive calls
     * through onTransact.
     */
    abstract static class Stub extends Binder implements IMsgTransaction {
        /**
         * Client-side forwarder, used when the binder is not local; its only state is the remote
         * binder.
         */
        private static final class Proxy2 implements IMsgTransaction {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public final void cleanup(long l) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block even if
                // transact or readException throws; the reply parcel is needed even for void calls
                // so that a remote exception can be read from it.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.quararex.youni.services.IMsgTransaction");
                    parcel.writeLong(l);
                    // Code 5 must match the cleanup case in onTransact; flag 0 makes the caller
                    // wait for the reply.
                    remote.transact(5, parcel, parcel1, 0);
                    // Rethrows any exception the service wrote into the reply instead of
                    // writeNoException.
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void addMessage(long l, long l1) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.quararex.youni.services.IMsgTransaction");
                    // Transaction id first, message id second; case 2 in onTransact reads them in
                    // this order.
                    parcel.writeLong(l);
                    parcel.writeLong(l1);
                    // Code 2 must match the addMessage case in onTransact.
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final long begin() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.quararex.youni.services.IMsgTransaction");
                    // Begin sends only the token, with no arguments.
                    remote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    // The id is read after the exception header, mirroring writeNoException then
                    // writeLong in case 1.
                    return parcel1.readLong();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void complete(long l) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.quararex.youni.services.IMsgTransaction");
                    parcel.writeLong(l);
                    // Code 3 must match the complete case in onTransact.
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final long getTransactionId(long l) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.quararex.youni.services.IMsgTransaction");
                    parcel.writeLong(l);
                    // Code 4 must match the getTransactionId case, which replies with a long after
                    // the exception header.
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readLong();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }
        }


        public static IMsgTransaction asInterface(IBinder iBinder) {
            IMsgTransaction imsgtransaction;
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                imsgtransaction = null;
            } else {
                // In the service's own process the binder is the Stub itself, so the object
                // registered in its constructor is returned and calls run directly without
                // parceling.
                IInterface iinterface = iBinder.queryLocalInterface("com.quararex.youni.services.IMsgTransaction");
                if (iinterface != null && (iinterface instanceof IMsgTransaction)) {
                    imsgtransaction = (IMsgTransaction) iinterface;
                } else {
                    // Otherwise each call to asInterface wraps the binder in a new Proxy2.
                    imsgtransaction = new Proxy2(iBinder);
                }
            }
            return imsgtransaction;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
                throws RemoteException {
            boolean flag;
            switch (i) {
                default:
                    // Codes not handled here go to Binder's default handling, and its result is
                    // returned as is.
                    flag = super.onTransact(i, parcel, parcel1, j);
                    break;

                case 1:
                    // Rejects the call if the token written by the proxy differs from this
                    // descriptor.
                    parcel.enforceInterface("com.quararex.youni.services.IMsgTransaction");
                    long l4 = begin();
                    parcel1.writeNoException();
                    parcel1.writeLong(l4);
                    flag = true;
                    break;

                case 2:
                    parcel.enforceInterface("com.quararex.youni.services.IMsgTransaction");
                    // Reads in the order Proxy2.addMessage wrote: transaction id, then message id.
                    long l3 = parcel.readLong();
                    long l2 = parcel.readLong();
                    addMessage(l3, l2);
                    parcel1.writeNoException();
                    flag = true;
                    break;

                case 3:
                    parcel.enforceInterface("com.quararex.youni.services.IMsgTransaction");
                    long l1 = parcel.readLong();
                    complete(l1);
                    parcel1.writeNoException();
                    flag = true;
                    break;

                case 4:
                    parcel.enforceInterface("com.quararex.youni.services.IMsgTransaction");
                    long l = parcel.readLong();
                    long l5 = getTransactionId(l);
                    parcel1.writeNoException();
                    parcel1.writeLong(l5);
                    flag = true;
                    break;

                case 5:
                    parcel.enforceInterface("com.quararex.youni.services.IMsgTransaction");
                    long l6 = parcel.readLong();
                    cleanup(l6);
                    parcel1.writeNoException();
                    flag = true;
                    break;

                // Replies with the descriptor string without checking a token or writing an
                // exception header.
                case 1598968902:
                    parcel1.writeString("com.quararex.youni.services.IMsgTransaction");
                    flag = true;
                    break;
            }

            return flag;
        }

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object in the same process.
            attachInterface(this, "com.quararex.youni.services.IMsgTransaction");
        }
    }


    /**
     * In MsgTransactionManager, the first argument is a transaction id from begin and the second
     * is a message id.
     */
    public abstract void addMessage(long l, long l1) throws RemoteException;

    public abstract void cleanup(long l) throws RemoteException;

    public abstract void complete(long l) throws RemoteException;

    /**
     * In MsgTransactionManager, this maps a message id to its live transaction id, or to -1 if
     * there is none.
     */
    public abstract long getTransactionId(long l) throws RemoteException;

    public abstract long begin() throws RemoteException;

}
