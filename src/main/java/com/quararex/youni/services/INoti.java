package com.quararex.youni.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The status bar notifications of the app (MessageNotifier), as YouniService and
 * UiServiceWrapper call them.
 */
public interface INoti extends IInterface {

	void removeTag(String threadId) throws RemoteException;

	void postNotification(String threadId, String body, String address, String protocol, long messageId, long date,
			String roomId, long extraFlags) throws RemoteException;

	void updateNotification(String threadId, String body, String address, String protocol, long messageId, long date,
			String roomId) throws RemoteException;

	void cancelNotification(String threadId, String body, String address, String protocol, long messageId, long date,
			String roomId) throws RemoteException;

	void scheduleNotification(String threadId, String body, String address, String protocol, long messageId, long date,
			String roomId) throws RemoteException;

	void setTimestamp(String threadId, long messageId) throws RemoteException;

	void setDelay(long threadId) throws RemoteException;

	void clear() throws RemoteException;

	boolean checkEnabled(boolean enable, long threadId, long messageId) throws RemoteException;

	boolean checkVisible(boolean enable, long threadId, long messageId) throws RemoteException;

	boolean checkActive(boolean enable, long threadId, long messageId) throws RemoteException;

	void flush() throws RemoteException;

	void showNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException;

	void hideNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException;

	void refreshNotice(boolean ringtone, String packageName, String name, int id) throws RemoteException;

	void sendNotice(boolean ringtone, String sender, String message, String messageId) throws RemoteException;

	void setNoticeLevel(boolean ringtone, String sender, int amount) throws RemoteException;

	void setVisible(boolean flag) throws RemoteException;

	void setMessage(boolean ringtone, String emotionName) throws RemoteException;

	void dismiss() throws RemoteException;

	void setTime(long threadId) throws RemoteException;

	void pause() throws RemoteException;

	void resume() throws RemoteException;

	void setSource(String threadId) throws RemoteException;

	void logEvent(String messageId, String dataId, String notType, String msg, String name, String open)
			throws RemoteException;

	void release() throws RemoteException;

	/** Base of the notifier; it lives in the service's process. */
	abstract class NotiStub extends Binder implements INoti {
		public NotiStub() {
			attachInterface(this, "com.quararex.youni.services.INoti");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
