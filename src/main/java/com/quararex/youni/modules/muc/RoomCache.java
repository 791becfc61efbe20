/*
 * Keeps an in-memory copy of the stored room rows, keyed by room JID, so lookups and small edits
 * need no database query. init creates the single instance and starts a thread that reads every
 * row of the room table into the map; getInstance returns null until init has run. Rooms removed
 * while that load runs are recorded in removedRooms so the loader does not bring them back, and
 * the set is emptied once loading ends. Setters and getters act only on rooms already in the map
 * and fall back to defaults for unknown ones.
 */
package com.quararex.youni.modules.muc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.quararex.youni.R;
import com.quararex.youni.providers.RoomProvider.RoomTable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RoomCache {
	private static RoomCache instance;

	public static RoomCache getInstance() {
		return instance;
	}

	/**
	 * The instance is published before loading finishes. Until the background thread is done,
	 * lookups may miss rooms that are stored.
	 */
	public static void init(Context context) {
		final RoomCache roomCache = instance = new RoomCache(context);
		new Thread() {

			@Override
			public final void run() {
				ContentResolver resolver = roomCache.context
						.getContentResolver();
				Cursor c = null;
				try {
					c = resolver.query(RoomTable.uri,
							RoomItem.COLUMNS, null, null,
							null);
					if (c != null) {
						while (c.moveToNext()) {
							RoomItem room = new RoomItem();
							room.loadFromCursor(c);
							// Rows without a room_jid are skipped by loadRoom.
							roomCache.loadRoom(room);
						}
					}
				} finally {
					// This runs in finally, so the removal record is emptied even when the query
					// throws; the record is only consulted by loadRoom while a load is running.
					synchronized (roomCache.removedRooms) {
						roomCache.removedRooms.clear();
					}
					if (c != null)
						c.close();
				}
			};
		}.start();
	}

	/**
	 * ConcurrentHashMap lets the loader thread and callers read and write the map at the same
	 * time, but the RoomItem objects are shared and changed in place by the setters.
	 */
	private ConcurrentHashMap<String, RoomItem> rooms = new ConcurrentHashMap<String, RoomItem>();
	private final Set<String> removedRooms = new HashSet<String>();
	Context context;

	private RoomCache(Context context) {
		this.context = context;
	}

	public final void addRoom(RoomItem room) {
		if (room == null || room.roomJid == null)
			return;
		rooms.put(room.roomJid, room);
	}

	private void loadRoom(RoomItem room) {
		if (room.roomJid == null)
			return;
		synchronized (removedRooms) {
			// putIfAbsent keeps a room that addRoom stored during loading, so that in-memory
			// object wins over the database row. The lock makes this check and put atomic with
			// removeRoom's add.
			if (!removedRooms.contains(room.roomJid))
				rooms.putIfAbsent(room.roomJid, room);
		}
	}

	public final RoomItem getRoom(String roomJid) {
		if (rooms.containsKey(roomJid)) {
			RoomItem r = rooms.get(roomJid);
			if (r != null)
				return r;
		}

		return null;
	}

	/**
	 * Only existing entries are merged. Null strings keep the old values, but both flags are
	 * always overwritten.
	 */
	public final void mergeRoom(String roomJid, RoomItem newRoom) {
		if (rooms.containsKey(roomJid)) {
			RoomItem room = rooms.get(roomJid);
			if (room != null) {
				if (newRoom.subject != null)
					room.subject = newRoom.subject;
				if (newRoom.extraData != null)
					room.extraData = newRoom.extraData;
				if (newRoom.description != null)
					room.description = newRoom.description;
				
				room.publicRoom = newRoom.publicRoom;
				room.ownerCheck = newRoom.ownerCheck;
			}
		}
	}

	public final void setOccupants(String roomJid, String occupants) {
		if (rooms.containsKey(roomJid)) {
			RoomItem r = rooms.get(roomJid);
			if (r != null)
				r.setOccupants(occupants);
		}
	}

	public final void setNotifyEnabled(String roomJid, boolean notifyEnabled) {
		if (rooms.containsKey(roomJid)) {
			RoomItem r = rooms.get(roomJid);
			if (r != null)
				r.remindEnabled = notifyEnabled;
		}
	}

	public final void setUiUpdateTime(String roomJid, long uiUpdateTime) {
		if (rooms.containsKey(roomJid)) {
			RoomItem r = rooms.get(roomJid);
			if (r != null)
				r.updateTime = uiUpdateTime;
		}
	}

	public final void removeRoom(String roomJid) {
		synchronized (removedRooms) {
			// The JID is recorded before the map removal, so a loader reaching loadRoom after this
			// point cannot re-insert the room.
			removedRooms.add(roomJid);
		}
		if (rooms.containsKey(roomJid)) {
			rooms.remove(roomJid);
		}
	}

	/**
	 * Unknown rooms default to notifications enabled.
	 */
	public final boolean isRoomNotify(String roomJid) {
		RoomItem room = getRoom(roomJid);
		if (room == null)
			return true;
		return room.remindEnabled;
	}

	public final String getOccupants(String roomJid) {
		RoomItem room = getRoom(roomJid);
		if (room == null)
			return null;
		return room.getOccupants();
	}

	/**
	 * Unknown rooms show the default room name from resources.
	 */
	public final String getRoomName(String roomJid) {
		RoomItem room = getRoom(roomJid);
		if (room == null) {
			return context.getResources().getString(R.string.room_name_default);
		}
		return room.getDisplayName(context);
	}

}
