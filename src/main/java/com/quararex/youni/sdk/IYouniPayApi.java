/*
 * Declares the payment service interface: start a payment from a query JSON and a package name,
 * and register or drop a result callback by id. The stub decodes each incoming transaction and
 * calls the matching abstract method. Arguments are read in the same order the calling side wrote
 * them after the interface token. For registration the stub writes a no-exception header before
 * the id, so the caller must read the header first.
 */
package com.quararex.youni.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IYouniPayApi extends IInterface {

	public void startPay(String queryParamsJson,String pkgName) throws RemoteException;

	public long registerCallback(IBizCallback callback) throws RemoteException;

	public void unregisterCallback(long callbackId) throws RemoteException;
	
	public static abstract class YouniPayApiStub extends Binder implements IYouniPayApi {

	    public YouniPayApiStub() {
	        // Attaching itself under the descriptor lets queryLocalInterface return this object
	        // directly to callers in the same process.
	        this.attachInterface(this, DESCRIPTOR);
	    }

	    private static final String DESCRIPTOR =  "com.quararex.youni.sdk.IYouniPayApi";

	    static final int TRANSACTION_startPay = 0x00000001;
	    static final int TRANSACTION_registerCallback = 0x00000002;
	    static final int TRANSACTION_unregisterCallback = 0x00000003;

		@Override
	    public IBinder asBinder() {
	        return this;
	    }

		@Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch(code){
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_startPay: {
					data.enforceInterface(DESCRIPTOR);
					// Reads the query JSON first and the package name second; a caller that writes
					// them the other way swaps the two arguments.
					this.startPay(data.readString(),data.readString());
					reply.writeNoException();

					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					IBinder callbackBinder = data.readStrongBinder();
					IBizCallback callback;
					if (callbackBinder == null) {
						callback = null;
					} else {
						// use the local object when in-process, otherwise wrap the remote binder
						IInterface localInterface = callbackBinder.queryLocalInterface("com.quararex.youni.sdk.IBizCallback");
						// A null binder stays null; PayService.registerCallback then returns id 0
						// and stores nothing.
						callback = localInterface != null && localInterface instanceof IBizCallback
								? (IBizCallback) localInterface
								: new IBizCallback.BizCallbackStub.BizCallbackProxy(callbackBinder);
					}
					long callbackId = this.registerCallback(callback);
					reply.writeNoException();
					// The id follows the no-exception header, so the caller reads the exception
					// header before reading the id.
					reply.writeLong(callbackId);
					
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					this.unregisterCallback(data.readLong());
					reply.writeNoException();
					
					return true;
				}
	        }
	        return super.onTransact(code, data, reply, flags);
	    }	

	}
}
