/*
 * Wraps an IMsgTransaction so callers need not handle RemoteException or a missing service. Each
 * method forwards to the service when one is set and prints the stack trace of any
 * RemoteException. Void methods then simply return, and methods with results fall back to -1.
 */
package com.quararex.youni.services;

import android.os.RemoteException;

public class MsgTransactionClient {
	public MsgTransactionClient(IMsgTransaction arg1) {
		this.service = arg1;
	}
	public final void addMessage(long tId, long msgId) {
		if(this.service == null) {
			return;
		}
		try {
			this.service.addMessage(tId, msgId);
		}
		catch(RemoteException e) {
			e.printStackTrace();
			return;
		}
	}

	public final long begin() {
		// -1 comes back both when no service is set and when the call fails, so callers cannot
		// tell the two apart.
		long retId = -1;
		if(this.service == null) {
			return retId;
		}
		try {
			retId = this.service.begin();
		}
		catch(RemoteException e) {
			e.printStackTrace();
			return retId;
		}
		return retId;
	}

	public final void cleanup(long tId) {
		if(this.service == null) {
			return;
		}
		try {
			this.service.cleanup(tId);
		}
		catch(RemoteException e) {
			e.printStackTrace();
			return;
		}
		return;
	}

	public final void complete(long tId) {
		if(this.service == null) {
			return;
		}
		try {
			this.service.complete(tId);
		}
		catch(RemoteException e) {
			e.printStackTrace();
			return;
		}
		return;
	}

	public final long getTransactionId(long msgId) {
		long retId = -1;
		if(this.service == null) {
			return retId ;
		}
		try {
			retId = this.service.getTransactionId(msgId);
		}
		catch(RemoteException e) {
			e.printStackTrace();
			return retId;
		}
		return retId;
	}

	public static final String TAG = MsgTransactionClient.class.getSimpleName();
	/**
	 * Public and not final, so it can be replaced or cleared after construction; each method
	 * rechecks it for null on every call.
	 */
	public IMsgTransaction service;
}
