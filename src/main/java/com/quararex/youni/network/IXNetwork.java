package com.quararex.youni.network;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.quararex.youni.modules.muc.RoomItem;

/**
 * Binder interface of the network service. The service runs in the app's own process, so a bound
 * binder is always the Stub itself.
 */
public interface IXNetwork extends IInterface {

	boolean isReady() throws RemoteException;

	void connect() throws RemoteException;

	void disconnect() throws RemoteException;

	void setPriority(String key, int value) throws RemoteException;

	int queryStatus(int key) throws RemoteException;

	void sendMessage(XMessage msg) throws RemoteException;

	void reset() throws RemoteException;

	void removeAccount(String account) throws RemoteException;

	int getCount() throws RemoteException;

	XMessage receiveMessage() throws RemoteException;

	RoomItem createSimpleRoom(String roomName, String type, String permission, boolean jids,
			boolean loadLocal, Bitmap imono) throws RemoteException;

	RoomItem createRoom(String roomName, String roomSubject, String type, String permission,
			boolean jids, boolean loadLocal, Bitmap imono) throws RemoteException;

	RoomItem createRoomWithMembers(String address, String[] contacts, String textMessage,
			String mmsMessage, boolean webAction, boolean editAction, Bitmap backImp) throws RemoteException;

	int addContact(String contact, String roomId) throws RemoteException;

	int addContacts(String gid, String[] jids) throws RemoteException;

	boolean hasAccount(String account) throws RemoteException;

	boolean isRegistered(String account) throws RemoteException;

	boolean isBlocked(String gid, String jid) throws RemoteException;

	void removeMember(String gid) throws RemoteException;

	boolean updateRoom(String account, String roomName, String roomSubject, String type,
			boolean jids, boolean loadLocal, Bitmap imono) throws RemoteException;

	void setEnabled(boolean loadImmediately) throws RemoteException;

	UserStatusInfo getUserStatus(String microMsgNo, boolean loadImmediately) throws RemoteException;

	boolean isActive() throws RemoteException;

	boolean isFriend(String microMsgNo, String batchId) throws RemoteException;

	void setAutoReply(String microMsgNo, boolean isFriend) throws RemoteException;

	void cancelDownload(String sid) throws RemoteException;

	public static abstract class Stub extends Binder implements IXNetwork {
		private static final String DESCRIPTOR = "com.quararex.youni.network.IXNetwork";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The interface of a binder that the service returned, or null when it is none.
		 */
		public static IXNetwork asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IXNetwork) ? (IXNetwork) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
