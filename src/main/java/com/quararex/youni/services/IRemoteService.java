package com.quararex.youni.services;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The app's other process, as one process sees it: the UI process tells the service process of
 * account changes, and the service process hands profile, download and redirect updates back to
 * the UI process (YouniService.uiService). Set only when the app runs in two processes; callers
 * skip it when it is null.
 */
public interface IRemoteService extends IInterface {

	void onAccountSaved() throws RemoteException;

	void onAccountCleared() throws RemoteException;

	void notifyChanged() throws RemoteException;

	void setNickName(String nickName) throws RemoteException;

	void setSignature(String signature) throws RemoteException;

	void setRank(int rank) throws RemoteException;

	void clearPhotoCache() throws RemoteException;

	void onDownloadProgress(long id, int percentage) throws RemoteException;

	void onDownloadFinished(long id, boolean sendReturnBroadcast, String action, long imgRecordId)
			throws RemoteException;

	void onMucSizeLimitChanged() throws RemoteException;

	void addRedirect(String url, String realUrl) throws RemoteException;

	void start() throws RemoteException;

	void stop() throws RemoteException;
}
