package com.quararex.youni.modules.muc;

import android.os.RemoteException;

/**
 * Server side of IRoomCache; each call goes straight to the process-wide RoomCache singleton.
 */
public final class RoomCacheService extends IRoomCache.Stub {

    @Override
    public final RoomItem getRoom(String roomJid) throws RemoteException {
        return RoomCache.getInstance().getRoom(roomJid);
    }

    @Override
    public final void setRoomFlag(String roomJid, boolean enabled)
            throws RemoteException {
        // The binder's flag is passed on as the room's notify-enabled setting.
        RoomCache.getInstance().setNotifyEnabled(roomJid, enabled);
    }

    @Override
    public final void setRoomTime(String roomJid, long uiUpdateTime)
            throws RemoteException {
        RoomCache.getInstance().setUiUpdateTime(roomJid, uiUpdateTime);
    }

}
