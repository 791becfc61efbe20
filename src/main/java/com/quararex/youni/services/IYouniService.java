package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of YouniService's binder, as bound by the application (AppContext.getYouniService)
 * and by the desktop dialog.
 */
public interface IYouniService extends IInterface {

	/** Binder of the network connection (IXNetwork). */
	IBinder getServiceBinder() throws RemoteException;

	/** True once the private contacts were unlocked with the password since the screen went off. */
	boolean isVerified() throws RemoteException;

	/** Same as isVerified. */
	boolean isMultiAccount() throws RemoteException;

	/** Same as isVerified. */
	boolean isPrivateModeOpen() throws RemoteException;

	/** Package id of the emotion package shown on the emotion cover, or null. */
	String getCoverPackageId() throws RemoteException;

	/** Value stored under key by putValue, or null. */
	String getValue(String key) throws RemoteException;

	/** Stores value under key. */
	void putValue(String key, String value) throws RemoteException;

	/** Marks the task key as taken, with its parameter. */
	void updateTaskState(String key, String param) throws RemoteException;

	/**
	 * Base of the service side. The service runs in the app's own process, so asInterface hands
	 * back the local object; a binder of another process gives null.
	 */
	abstract class Stub extends Binder implements IYouniService {
		private static final String DESCRIPTOR = "com.quararex.youni.services.YouniService2";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IYouniService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			return iface instanceof IYouniService ? (IYouniService) iface : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
