/*
 * Implements the IXNetwork binder interface by passing each call to a NetworkManager. Each method
 * first checks that a manager is present and otherwise returns a fallback: false for booleans,
 * null for objects, nothing for void calls, 0 for most ints and -1 for the two member-add calls.
 * The manager method called often has a different name from the interface method, so the target
 * has to be read from each body. Calls from other processes arrive on binder threads, so the
 * manager can be entered from several threads.
 */
package com.quararex.youni.network;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.utils.DebugLog;

public final class ServiceBinderStub extends IXNetwork.Stub {

	/**
	 * Set only by the constructor; the null checks cover a null manager passed in.
	 */
	private NetworkManager delegate = null;
	
	public ServiceBinderStub(NetworkManager networkManager) {
		delegate = networkManager;
	}
	
	public boolean isReady() throws RemoteException {
		if (delegate == null) {
			return false;
		}
		return delegate.isConnected();
	}
	
	public void connect() throws RemoteException {
		if (delegate == null) {
			return;
		}
		delegate.login();
	}

	public void disconnect() throws RemoteException {
		if (delegate == null) {
			return;
		}
		// Maps to the manager's ping; with no manager nothing is sent.
		delegate.ping();
	}
	
	public void setPriority(String key, int value) throws RemoteException {
		if (delegate == null) {
			return;
		}
		delegate.sendQuery(key, value);
	}
	
	public int queryStatus(int key) throws RemoteException {
		if (delegate == null) {
			return 0;
		}
		// Returns the manager's handleDisconnect result for this key, or 0 when there is no
		// manager.
		return delegate.handleDisconnect(key);
	}
	
	public void sendMessage(XMessage msg) throws RemoteException {
		if (delegate == null) {
			return;
		}
		delegate.sendMessage(msg);
	}
	
	public void reset() throws RemoteException {
		if (delegate == null) {
			return;
		}
		// Maps to the manager's unregisterReceiver.
		delegate.unregisterReceiver();
	}
	
	public void removeAccount(String account) throws RemoteException {
		if (delegate == null) {
			return;
		}
		// Maps to the manager's createConnection with the given account.
		delegate.createConnection(account);
	}
	
	public int getCount() throws RemoteException {
		if (delegate == null) {
			return 0;
		}
		// Returns the manager's broadcastConnected result, or 0 with no manager.
		return delegate.broadcastConnected();
	}
	
	public XMessage receiveMessage() throws RemoteException {
		if (delegate == null) {
			return null;
		}
		return delegate.pollMessage();
	}

    public RoomItem createSimpleRoom(String roomName, String type,
            String permission, boolean jids, boolean loadLocal,
            Bitmap imono) throws RemoteException {
	    if (delegate == null) return null;
	    return delegate.createRoom(roomName, type, permission, jids, loadLocal, imono);
	}

    public RoomItem createRoom(String roomName, String roomSubject, String type,
            String permission, boolean jids, boolean loadLocal,
            Bitmap imono) throws RemoteException {
        if (delegate == null) return null;
        return delegate.createRoomWithTitle(roomName, roomSubject, type, permission, jids, loadLocal, imono);
    }
    
    public RoomItem createRoomWithMembers(String address,
    		String[] contacts, String textMessage, String mmsMessage,
    		boolean webAction, boolean editAction, Bitmap backImp)
    				throws RemoteException {
    	if (delegate == null) return null;
    	return delegate.createRoomWithMembers(address, contacts, textMessage, mmsMessage, webAction, editAction, backImp);
    }

	public int addContact(String contact, String roomId) throws RemoteException {
		if (delegate == null) {
			// -1 is the fallback for both member-add calls, where the other int calls use 0.
			return -1;
		}
		return delegate.addRoomMember(contact, roomId);
	}

	public int addContacts(String gid, String[] jids) throws RemoteException {
		if (delegate == null) {
			return -1;
		}
		return delegate.addRoomMembers(gid, jids);
	}
	
	public boolean hasAccount(String account) throws RemoteException {
		if (delegate == null) {
			return false;
		}
		// Returns the manager's quitRoom result for the account.
		return delegate.quitRoom(account);
	}

	public boolean isRegistered(String account) throws RemoteException {
		if (delegate == null) {
			return false;
		}
		// Returns the manager's deleteRoom result for the account.
		return delegate.deleteRoom(account);
	}
	
	public boolean isBlocked(String gid, String jid) throws RemoteException {
		if (delegate == null) {
			return false;
		}
		// Returns whether the manager's isRoomMember holds for the group and user ids.
		return delegate.isRoomMember(gid, jid);
	}
	
	public void removeMember(String gid) throws RemoteException {
		if (delegate == null) {
			return;
		}
		// Maps to the manager's muteRoom for the group id.
		delegate.muteRoom(gid);
	}

    public boolean updateRoom(String account, String roomName, String roomSubject,
            String type, boolean jids, boolean loadLocal,
            Bitmap imono) throws RemoteException {
		if (delegate == null) {
			return false;
		}
		return delegate.updateRoom(account, roomName, roomSubject, type, jids, loadLocal, imono);
	}
	
	@Override
	public void setEnabled(boolean loadImmediately) throws RemoteException {
		String message = "getFriendsStatus loadImmediately:" + loadImmediately;
		// The log call runs before the null check, so it happens even when no manager is present.
		DebugLog.log();
		if (delegate == null) return;
		delegate.syncStatus(loadImmediately);
	}
	
	@Override
	public UserStatusInfo getUserStatus(String microMsgNo, boolean loadImmediately) throws RemoteException {
		if (delegate == null) {
			return null;
		}
		return delegate.getUserStatus(microMsgNo, loadImmediately);
	}
	
	@Override
	public boolean isActive() throws RemoteException {
		if (delegate == null) {
			return false;
		}
		// Returns the manager's logoutWeb result.
		return delegate.logoutWeb();
	}

	@Override
	public boolean isFriend(String microMsgNo, String batchId) throws RemoteException {
		if (delegate == null) {
			return false;
		}
		// Returns the manager's isRoomAdmin result for the two ids.
		return delegate.isRoomAdmin(microMsgNo, batchId);
	}

	@Override
	public void setAutoReply(String microMsgNo, boolean isFriend)
			throws RemoteException {
		if (delegate == null) {
			return;
		}
		delegate.syncRoomStatus(microMsgNo, isFriend);
	}
	
	@Override
	public void cancelDownload(String sid) throws RemoteException {
		if (delegate == null) {
			return;
		}
		// Maps to the manager's unmuteRoom.
		delegate.unmuteRoom(sid);
	}
}
