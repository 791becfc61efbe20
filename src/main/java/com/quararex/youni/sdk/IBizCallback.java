/*
 * Defines the single callback that carries a result JSON string across Binder. The nested proxy
 * writes the interface token and the string into a parcel and sends transaction code 1. The stub's
 * onTransact reads them back in the same order and hands the string to the onResult of its
 * concrete subclass.
 */
package com.quararex.youni.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBizCallback extends IInterface{
	void onResult(String resultJson) throws RemoteException;
	
	public static abstract class BizCallbackStub extends Binder implements IBizCallback {

	    private static final String DESCRIPTOR =  "com.quararex.youni.sdk.IBizCallback";

	    static final int TRANSACTION_onResult = 0x00000001;

	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch(code){
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onResult: {
					// Rejects a parcel whose leading token is not this descriptor, so a call
					// written for another interface is not read as a result string.
					data.enforceInterface(DESCRIPTOR);
					this.onResult(data.readString());
					reply.writeNoException();
					
					return true;
				}
	        }
	        return super.onTransact(code, data, reply, flags);
	    }

	    static final class BizCallbackProxy implements IBizCallback {

	        private IBinder remote;

	        BizCallbackProxy(IBinder remote) {
	            this.remote = remote;
	        }

	        public IBinder asBinder() {
	            return remote;
	        }

	        public final void onResult(String resultJson)
	                throws RemoteException {
	            Parcel data = Parcel.obtain();
	            Parcel reply = Parcel.obtain();
	            try {
	                data.writeInterfaceToken(DESCRIPTOR);
	                data.writeString(resultJson);
	                remote.transact(TRANSACTION_onResult, data, reply,
	                        0);
	                // Flag 0 in transact makes the call wait for the reply, and readException
	                // rethrows here any exception the stub reported instead of writing
	                // no-exception.
	                reply.readException();
	            } finally {
	                reply.recycle();
	                data.recycle();
	            }
	        }
	    }
	}
	
}
