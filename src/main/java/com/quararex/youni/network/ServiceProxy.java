/*
 * Gives callers plain methods over an IXNetwork service that may be missing. Each forwarding
 * method skips the call when no service is held, and catches and prints RemoteException. It then
 * returns false, 0 or null, so a failed or skipped call looks the same as a negative result. Two
 * room helpers at the end build on createSimpleRoom and updateRoom. They supply fixed or cached
 * flags and, for changes, build a RoomCard from the arguments.
 */
package com.quararex.youni.network;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomCard;
import com.quararex.youni.modules.muc.RoomItem;

/**
 * Wraps the remote network service; calls are skipped when no service is bound
 * and RemoteExceptions are only printed.
 */
public final class ServiceProxy {

    /**
     * Fixed at construction, so isBound gives the same answer for the life of this proxy.
     */
    private IXNetwork service;

    public ServiceProxy(IXNetwork service) {
        this.service = service;
    }

    public final boolean isBound() {
        return service != null;
    }

    /**
     * An unbound service or a RemoteException makes this a silent no-op; callers get no signal
     * that the priority was not set.
     */
    public final void setPriority(String key, int value) {
        if (service != null) {
            try {
				service.setPriority(key, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    }

    public final void sendMessage(XMessage msg) {
        if (service != null) {
            try {
				service.sendMessage(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    }

    public final int queryStatus(int key) {
    	// 0 comes back both when unbound and when the remote call fails.
    	int status = 0;
        if (service != null) {
            try {
				// Queries with the given key.
				status = service.queryStatus(key);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        return status;
    }
    
    public final boolean isReady() {
    	// false covers not bound, a failed call and a service that is not ready alike.
    	boolean ready = false;
    	if (service != null) {
    		try {
				ready = service.isReady();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	return ready;
    }

    public final RoomItem createSimpleRoom(String roomName, String type,
            String permission, boolean jids, boolean loadLocal,
            Bitmap imono) {
        // null means no service, a remote failure or a room that was not created.
        RoomItem ret = null;
        if (service != null) {
            try {
                ret = service.createSimpleRoom(roomName, type, permission, jids, loadLocal, imono);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public final boolean hasAccount(String account) {
		boolean ret = false;
		if (service != null) {
	    	try {
	    		ret = service.hasAccount(account);
	    	} catch (RemoteException e) {
	    		e.printStackTrace();
	    	}
    	}
		return ret;
    }
   
    public final boolean isRegistered(String account) {
		boolean ret = false;
		if (service != null) {
	    	try {
	    		ret = service.isRegistered(account);
	    	} catch (RemoteException e) {
	    		e.printStackTrace();
	    	}
    	}
		return ret;
    }
    
    public final void removeMember(String gid) {
		if (service != null) {
	    	try {
	    		service.removeMember(gid);
	    	} catch (RemoteException e) {
	    		e.printStackTrace();
	    	}
    	}
    }
    
    public final boolean updateRoom(String account, String roomName, String roomSubject,
            String type, boolean jids, boolean loadLocal,
            Bitmap imono) {
    	// false when unbound or on a RemoteException, as well as when the update itself fails.
    	boolean isSuccess = false;
    	if (service != null) {
    		try {
    			isSuccess = service.updateRoom(account, roomName, roomSubject, type, jids, loadLocal, imono);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    	}
    	return isSuccess;
    }

	public final void setEnabled(boolean loadImmediately) {
		if (service != null) {
			try {
				service.setEnabled(loadImmediately);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final UserStatusInfo getUserStatus(String microMsgNo, boolean loadImmediately) {
		// null when unbound or on failure; no default status is substituted here.
		UserStatusInfo userStatus = null;
		if (service != null) {
			try {
				userStatus = service.getUserStatus(microMsgNo, loadImmediately);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return userStatus;
	}
	
	public final boolean isActive() {
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.isActive();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public final boolean isFriend(String microMsgNo, String batchId) {
		boolean ret = false;
		if (service != null) {
			try {
				ret = service.isFriend(microMsgNo, batchId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public final void setAutoReply(String microMsgNo, boolean isFriend) {
		if (service != null) {
			try {
				service.setAutoReply(microMsgNo, isFriend);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public final void cancelDownload(String sid) {
		if (service != null) {
			try {
				service.cancelDownload(sid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a room owned by this account; a room open to all is public, and joining it needs
	 * the owner's check as new rooms do.
	 */
	public final RoomItem createRoom(String roomName, String roomDesc, String imageUrl, Bitmap image,
			boolean allowAll) {
		// Passes imageUrl in the second slot and roomDesc in the third, allowAll as the first flag
		// and true as the second.
		return createSimpleRoom(roomName, imageUrl, roomDesc, allowAll, true, image);
	}

	/**
	 * Changes a room's name, description and image, keeping its public and check flags; the card
	 * of the changed room, or null when the change failed.
	 */
	public final RoomCard changeRoom(String roomJid, String roomName, String roomDesc, String imageUrl,
			Bitmap image) {
		// Reads the cached room to keep its current flags; a room missing from the cache gets 1
		// for both, so it is sent as public and checked.
		RoomItem room = RoomCache.getInstance().getRoom(roomJid);
		int publicFlag = room == null ? 1 : room.publicRoom;
		int needCheck = room == null ? 1 : room.ownerCheck;
		// Flags become booleans by testing above 0, e.g. publicRoom 0 and ownerCheck 2 give false
		// and true; imageUrl and roomDesc take the same swapped slots as in createRoom.
		if (!updateRoom(roomJid, roomName, imageUrl, roomDesc, publicFlag > 0, needCheck > 0, image)) {
			return null;
		}
		// The card is filled from the arguments and the integer flags, not read back from the
		// service, so it shows what was sent.
		RoomCard card = new RoomCard();
		card.setRoomJid(roomJid);
		card.setRoomName(roomName);
		card.setRoomDesc(roomDesc);
		card.setRoomImage(imageUrl);
		card.setPublicFlag(publicFlag);
		card.setNeedCheck(needCheck);
		return card;
	}
}
