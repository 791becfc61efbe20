/*
 * Binder service object whose three calls each run on the SecurityManager singleton of the process
 * hosting it.
 */
package com.quararex.youni.security;

import android.os.RemoteException;

public final class SecurityStub extends ISecurity.Stub {
	public final void login(boolean woa) throws RemoteException {
		SecurityManager.getInstance().login(woa);
	}

	public final void asyncGetDes() throws RemoteException {
		SecurityManager.getInstance().asyncGetDes();
	}

	public final String getToken(boolean revive) throws RemoteException {
		return SecurityManager.getInstance().getToken(revive);
	}
}
