/*
 * Defines a Binder interface of three calls, login, asyncGetDes and getToken, plus the code that
 * carries them between processes. asInterface hands a caller the Stub object itself when the
 * binder lives in the same process; otherwise it returns a Proxy2, which writes each call into a
 * Parcel and sends it with transact. The Stub's onTransact reads that Parcel in the same order,
 * calls the abstract method a subclass implements, and writes any result back. Booleans travel as
 * an int, 1 for true and 0 for false.
 */
package com.quararex.youni.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISecurity extends IInterface {
	public void login(boolean woa) throws RemoteException;

	public String getToken(boolean revive) throws RemoteException;

	public void asyncGetDes() throws RemoteException;

	public static abstract class Stub extends Binder implements
			com.quararex.youni.security.ISecurity {
		private static final String DESCRIPTOR = "com.quararex.youni.security.ISecurity";

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface return it directly within its own process.
			attachInterface(this, DESCRIPTOR);
		}

		public static com.quararex.youni.security.ISecurity asInterface(
				IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof ISecurity))) {
				return (com.quararex.youni.security.ISecurity) iin;
			}
			// No local implementation was found, so every call goes through the binder as Parcels.
			return new Proxy2(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean result;
			switch (code) {
			// Answers a descriptor query with the interface name instead of dispatching to a
			// method.
			case 1598968902:
				reply.writeString(DESCRIPTOR);
				result = true;
				break;
			case 1:
				// enforceInterface checks the token Proxy2 wrote first; the remaining fields must
				// then be read in the order they were written.
				data.enforceInterface(DESCRIPTOR);
				login(data.readInt() != 0);
				reply.writeNoException();
				result = true;
				break;
			case 2:
				data.enforceInterface(DESCRIPTOR);
				asyncGetDes();
				reply.writeNoException();
				result = true;
				break;
			case 3:
				data.enforceInterface(DESCRIPTOR);
				String _result = getToken(data.readInt() != 0);
				reply.writeNoException();
				// The string follows the no-exception marker, which is the order Proxy2.getToken
				// reads them back.
				reply.writeString(_result);
				result = true;
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
			}

			return result;
		}

		private static final class Proxy2 implements
				com.quararex.youni.security.ISecurity {
			private IBinder mRemote;

			Proxy2(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void login(boolean woa) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISecurity.Stub.DESCRIPTOR);
					_data.writeInt(woa ? 1 : 0);
					// Flags 0 make the call wait for the reply; readException rethrows an
					// exception reported by the Stub side.
					mRemote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Runs even when transact throws, so both obtained Parcels go back to the
					// pool.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void asyncGetDes() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISecurity.Stub.DESCRIPTOR);
					mRemote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getToken(boolean revive) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(ISecurity.Stub.DESCRIPTOR);
					_data.writeInt(revive ? 1 : 0);
					mRemote.transact(3, _data, _reply, 0);
					_reply.readException();
					String str = _reply.readString();
					return str;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
