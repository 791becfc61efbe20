package com.quararex.youni.network;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.MucMessage;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.packet.ReceiptIQ;
import com.quararex.youni.providers.RoomProvider;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;

import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.b.c;

public final class MucPresenceListener
{
	private String		ownJid;
	private Context		context;
	private Connection	connection;
	private NetworkManager	sink;

	private HashMap<String, Boolean>	roomEnabledMap;
	private org.jivesoftware.a.b.a_2	pendingQueue;
	private boolean						closed	= false;

	protected MucPresenceListener(String ownJid, Context context, Connection conn, NetworkManager sink)
	{
		this.ownJid = ownJid;
		this.context = context;
		this.connection = conn;
		this.sink = sink;

		roomEnabledMap = new HashMap<String, Boolean>();
		pendingQueue = new org.jivesoftware.a.b.a_2();
	}

	/**
	 * Whether {@link #close()} has been called.
	 * 
	 * @return true if closed, false otherwise.
	 */
	synchronized final boolean isClosed()
	{
		return closed;
	}

	/**
	 * Whether this room is enabled to process messages
	 * 
	 * @param roomJid
	 *            the room to tie against
	 * @return true if the room is enabled, false otherwise. Returns true by
	 *         default.
	 */
	protected final synchronized boolean isRoomEnabled(String roomJid)
	{
		Boolean enabled = roomEnabledMap.get(roomJid);
		return (enabled == null) || enabled.booleanValue();
	}

	/**
	 * Set whether the room is enabled to process messages.
	 * 
	 * @param roomJid
	 *            the room to tie against
	 * @param enabled
	 *            whether this room is enabled, or not.
	 */
	protected final synchronized void setRoomEnabled(String roomJid, boolean enabled)
	{
		roomEnabledMap.put(roomJid, enabled);
	}

	protected final synchronized void clearRoomEnabled(String roomJid)
	{
		roomEnabledMap.remove(roomJid);
	}

	protected final synchronized void close()
	{
		closed = true;
		if (pendingQueue != null)
		{
			// process and discard all pending packets
			org.jivesoftware.smack.c.f p = pendingQueue.a();
			while (p != null)
			{
				handlePacket(p);
				p = pendingQueue.a();
			}
			// Nulling the queue after draining keeps handlePacket from queuing anything further,
			// even if closed were read differently elsewhere.
			pendingQueue = null;
		}
	}

	// filter out groupchat messages
	private static final org.jivesoftware.smack.b.e	PRESENCE_FILTER_NAME	= new c(org.jivesoftware.smack.c.e.b_2.groupchat);

	// filter out error messages
	private static final org.jivesoftware.smack.b.e	ERROR_FILTER	= new c(org.jivesoftware.smack.c.e.b_2.error);
	// filter out presence packets
	private static final org.jivesoftware.smack.b.e	GROUPCHAT_PRESENCE_FILTER	= new org.jivesoftware.smack.b.g(org.jivesoftware.smack.c.h.class);
	// filter out MUC room configuration change
	private static final org.jivesoftware.smack.b.e	ROOM_CONFIG_FILTER	= new org.jivesoftware.smack.b.e()
												{

													@Override
													public boolean a(org.jivesoftware.smack.c.f packet)
													{
														org.jivesoftware.smack.c.e m = (org.jivesoftware.smack.c.e) packet;
														return ((m.c() != null || m.d() != null) && m.e() == null);
													}
												};

	private static final org.jivesoftware.smack.b.e	MUC_USER_FILTER	= new org.jivesoftware.smack.b.d("x", "http://jabber.org/protocol/muc#user");

	public final boolean handlePacket(org.jivesoftware.smack.c.f packet)
	{
		String from = packet.i();
		if (from == null)
		{
			return false;
		}

		String roomJid = org.jivesoftware.smack.f.g.d(from);
		synchronized (this)
		{
			// Reaching this block means no enabled, disabled or cleared entry exists for the room
			// yet; the packet is consumed here (true) and never reaches the routing below, so the
			// first packet for an unknown room can only create or restore it.
			if (!roomEnabledMap.containsKey(roomJid))
			{
				// accept this packet iff this is a muc message for a room
				if (MucHelper.isMucJid(roomJid) == false)
				{
					return false;
				}
				// Before close(), packets for unknown rooms are only queued; close() sets closed
				// first and then drains the queue through handlePacket, so each queued packet
				// re-enters here with closed true and is processed rather than queued again.
				if (!closed && (pendingQueue != null))
				{
					// cache this packet for later processing
					pendingQueue.a(packet);
					return true;
				}
				if (GROUPCHAT_PRESENCE_FILTER.a(packet) && MUC_USER_FILTER.a(packet))
				{
					org.jivesoftware.smack.c.h presence = (org.jivesoftware.smack.c.h) packet;
					if (presence.b() == org.jivesoftware.smack.c.h.b_2.available)
					{
						org.jivesoftware.a.c.h mucUser = (org.jivesoftware.a.c.h) packet.b(
								"x", "http://jabber.org/protocol/muc#user");
						if (mucUser != null)
						{
							String occupantJid = resolveOccupantJid(mucUser.e(), packet.i());

							// is a presence setup for ownJid ?
							if (ownJid.equals(occupantJid))
							{
								// Status code 201 on our own available presence means the room was
								// just created; any other own presence with an item is treated as
								// joining an existing room.
								if (mucUser.f() != null && "201".equals(mucUser.f().a()))
								{
									// room is created
									RoomItem room = RoomManager.fetchRoomItem(connection, roomJid);
									if (room != null)
									{
										MucHelper.saveRoom(context, room);
										setRoomEnabled(roomJid, true);
									}
								}
								else
								{
									org.jivesoftware.a.c.h.c user = mucUser.b();
									if (user != null)
									{
										user.a();
										handleSelfJoin(roomJid, false);
									}
								}
							}
						}
					}
				}
				else if (PRESENCE_FILTER_NAME.a(packet))
				{
					// restore the room from server
					RoomItem room = RoomManager.fetchRoomItem(connection, roomJid);
					if (room != null)
					{
						MucHelper.saveRoom(context, room);
						setRoomEnabled(roomJid, true);

						// send ack for this message
						sendAck((org.jivesoftware.smack.c.e) packet, roomJid);
					}
				}
				return true;
			}
		}

		if (GROUPCHAT_PRESENCE_FILTER.a(packet))
		{
			org.jivesoftware.smack.c.h presence = (org.jivesoftware.smack.c.h) packet;
			if (presence.b() == org.jivesoftware.smack.c.h.b_2.available)
			{
				// this is a packet from some one broadcast presence changes
				org.jivesoftware.a.c.h mucUser = (org.jivesoftware.a.c.h) presence.b(
						"x", "http://jabber.org/protocol/muc#user");
				// An available presence without a muc#user extension carries no occupant data, so
				// it is consumed without effect.
				if(mucUser == null)return true;
				String occupantJid = resolveOccupantJid(mucUser.e(), presence.i());
				org.jivesoftware.a.c.h.c user = mucUser.b();
				if (user != null)
				{
					String occupant = user.a();
					// check if this is self's own presence
					if (ownJid.equals(occupantJid))
					{
						// record self's own join
						handleSelfJoin(roomJid, true);
					}
					else
					{
						String affilation = user.d();
						String self = MucHelper.getLocalPart(occupant);
						// filter out android client in the same phone
						if(ownJid.equals(self)&&"android".equals(org.jivesoftware.smack.f.g.c(occupant))){return true;}
						String occupants = RoomCache.getInstance().getOccupants(roomJid);
						if (occupants != null)
						{
							
							// Occupants are kept as one string joined by ';'. For example "a;b"
							// plus a new "c" becomes "a;b;c"; a jid already in the list leaves the
							// string unchanged and skips the database write.
							String[] occupantJids = occupants.split(";");
							boolean isNew = true;
							for (String str : occupantJids)
							{
								// occupant is already known
								if (str.equals(occupantJid))
								{
									isNew = false;
									break;
								}
							}
							if (isNew)
							{
								occupants = occupants + ";" + occupantJid;
								MucHelper.updateOccupants(context, roomJid, occupants);
							}
							String roomName = RoomCache.getInstance().getRoomName(roomJid);
							String displayName = "";

							RoomItem.MemberInfo of = com.quararex.youni.modules.muc.RoomManager.getMember(occupantJid);
							String content = null;
							// The owner affiliation uses a different text with only the occupant
							// and room name; for everyone else the inviter's name (from the item's
							// jid) is shown too.
							if(affilation!=null&&affilation.equals("owner")){
								content = context.getString(R.string.muc_room_join_success,of.getDisplayName(),roomName);
							}else{
								if (self != null)
								{
									RoomItem.MemberInfo sf = com.quararex.youni.modules.muc.RoomManager.getMember(self);
									
									String userAccount = sf.phone;
									// If the inviter's account matches this phone's number, the
									// local self name is used instead of the stored occupant name.
									if (!TextUtils.isEmpty(userAccount) && PhoneNumberUtils.compare(userAccount, AccountUtils.getSelfPhoneNumber()))
									{
										displayName = PersonInfoManager.getNickName(false);
									}
									else
									{
										displayName = sf.getDisplayName();
									}
								}
								
								content = context.getString(R.string.muc_op_occupant_joined,displayName, of.getDisplayName(), roomName);
							}
							// create system message for the join
							MucHelper
									.saveMucMessage(context, null, content, 0, roomJid, null);
						}
					}
				}
			}
			else if (presence.b() == org.jivesoftware.smack.c.h.b_2.unavailable)
			{
				org.jivesoftware.a.c.h user = (org.jivesoftware.a.c.h) presence.b(
						"x", "http://jabber.org/protocol/muc#user");
				if (user != null && user.f() != null)
				{
					String occupantJid = resolveOccupantJid(user.e(), presence.i());
					String statusNumber = user.f().a();
					// 307 marks a kick or ban: for ourselves the room is kept but marked left; for
					// anyone else they are removed from the stored occupant list and a notice is
					// saved.
					if ("307".equals(statusNumber))
					{
						// this could be kick or ban here
						// check if this is self's own presence
						if (ownJid.equals(occupantJid))
						{
							// self is kicked
							user.e().a();
							user.e().b();
							handleOccupantUnavailable(roomJid);
						}
						else
						{
							// some one else has been kicked
							user.e().a();
							user.e().b();
							RoomItem room = RoomCache.getInstance().getRoom(roomJid);
							if (room != null)
							{
								// remove this occupant from database
								MucHelper.updateOccupants(context, roomJid, MucHelper
										.removeOccupant(room.getOccupants(), occupantJid));

								// use the kicked occupant's name
								RoomItem.MemberInfo kicked = com.quararex.youni.modules.muc.RoomManager.getMember(occupantJid);

								// send system message for op
								String content = context.getString(R.string.muc_op_occupant_left, kicked.getDisplayName());
								MucHelper.saveMucMessage(context, null, content, 0, roomJid, null);
							}
						}
					}
					else if ("332".equals(statusNumber))
					{
						// self removed from room
						if (ownJid.equals(occupantJid))
						{
							user.e().a();
							user.e().b();
							handleOccupantUnavailable(roomJid);
						}
					}
					else if ("110".equals(statusNumber))
					{
						// self presence
						if (ownJid.equals(occupantJid))
						{
							// leave room
							leaveRoom(roomJid);
						}
					}
				}
				else
				{
					// this is a packet from self or some else
					String occupant = resolveOccupantJid(user == null ? null : user.e(),
							presence.i());
					if (ownJid.equals(occupant))
					{
						// leaveRoom
						leaveRoom(roomJid);
					}
					else
					{
						handleOccupantLeft(occupant, roomJid);
					}
				}
			}
			return true;
		}
		else if (PRESENCE_FILTER_NAME.a(packet))
		{
			// ack this message
			sendAck((org.jivesoftware.smack.c.e) packet, roomJid);
			return true;
		}
		else if (ERROR_FILTER.a(packet))
		{
			org.jivesoftware.smack.c.e msg = (org.jivesoftware.smack.c.e) packet;
			org.jivesoftware.smack.c.m error = msg.j();
			if (error != null)
			{
				// A 406 error on a groupchat message means we are no longer accepted in the room:
				// the message whose packet id is stored in service_center is marked type 5 and the
				// room is marked left.
				if (error.b() == 406)
				{
					// mark the pending message from this sender to
					// the room with type 5
					String id = msg.g();
					if (id != null)
					{
						ContentValues cv = new ContentValues();
						cv.put("type", "5");
						context.getContentResolver().update(
								Threads.YmsColumns.CONTENT_URI, cv,
								"service_center=? and address=?",
								new String[] { id, roomJid });
					}

                    // remove self from this room
					RoomItem room = RoomCache.getInstance().getRoom(roomJid);
					if (room != null)
					{
						// update room occupants and status
						ContentValues cv = new ContentValues();

						String occupants = MucHelper.removeOccupant(
								room.getOccupants(), ownJid);
						cv.put("occupants", occupants);

						// Status 1 marks a room we have left while its row is kept; leaveRoom
						// instead deletes the row.
						cv.put("status", 1);

						String where = "room_jid = ?";
						int updated = context.getContentResolver().update(
								RoomProvider.RoomTable.uri,
								cv,
								where, new String[] { roomJid });
						if (updated > 0)
						{
							// Clearing the entry, rather than setting it false, makes the next
							// packet for this room go through the unknown-room path again.
							clearRoomEnabled(roomJid);
							room.setOccupants(occupants);
							room.status = 1;

							Intent intent = new Intent(
									"com.youni.muc.ROOM_CHANGE");
							Bundle bundle = new Bundle();
							bundle.putParcelable("room", room);
							intent.putExtras(bundle);
							context.sendBroadcast(intent);

							// create system message for op
							String content = context.getString(R.string.muc_op_occupant_left, "");
							MucHelper.saveMucMessage(context, null, content, 0, roomJid, null);
						}
					}
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Prefers the real jid from the muc item, reduced by g.a; otherwise falls back to the part of
	 * the room jid that g.c returns, which is the occupant's nickname in a room address.
	 */
	private static String resolveOccupantJid(org.jivesoftware.a.c.h.d item, String jid)
	{
		if(item!=null)
		{
			String realJid = item.d();
			if(realJid!=null){return org.jivesoftware.smack.f.g.a(realJid);}
		}
		return org.jivesoftware.smack.f.g.c(jid);
	}

	/**
	 * Handle a groupchat message. Room configuration changes are written to
	 * db and cache and broadcast; other messages are dispatched. An ack is
	 * sent for each handled message.
	 * 
	 * @param msg
	 *            message recieved from server
	 * @param roomJid
	 *            room jid
	 */
	private void sendAck(org.jivesoftware.smack.c.e msg, String roomJid)
	{
		// resource of the sender
		String sender = org.jivesoftware.smack.f.g.c(msg.i());
		// A message with a subject or card and no body is taken as a room configuration change; it
		// is acked only if a room row was updated, so a change for an unknown room stays unacked.
		if (ROOM_CONFIG_FILTER.a(msg))
		{
			// update room name, card, public etc. information to db and cache
			String roomName = msg.c();
			String card = msg.d();
			RoomItem room = RoomManager.fetchRoomItem(connection, roomJid);
			ContentValues cv = new ContentValues();
			if (roomName != null)
			{
				cv.put("subject", roomName);
			}
			if (card != null)
			{
				cv.put("e_d1", card);
			}
			// Without a server fetch, description stays empty and public and owner check default
			// to 1; those three columns are then left out of the update.
			String description = "";
			int isPublic = 1;
			int ownerCheck = 1;
			if (room != null)
			{
				description = room.description;
				isPublic = room.publicRoom;
				ownerCheck = room.ownerCheck;
				cv.put("room_des", description);
				cv.put("public_room", isPublic);
				cv.put("owner_check", ownerCheck);
			}
			String where = "room_jid = ?";
			int updated = context.getContentResolver().update(
					RoomProvider.RoomTable.uri, cv, where,
					new String[] { roomJid });
			if (updated > 0)
			{
				boolean displaySystemMessage = false;
				int mod = 0;// mod: 0-room made public; 1-change roomname,
							// avatar or description
				// compare with the cached room attributes
				RoomItem oldRoom = RoomCache.getInstance().getRoom(roomJid);
				if (oldRoom != null)
				{
					// A private to public switch takes precedence; a name, avatar or description
					// change is only reported when visibility did not switch.
					if (room != null && oldRoom.publicRoom == 0 && isPublic == 1)
					{
						// change private room to public room
						displaySystemMessage = true;
						mod = 0;
					}
					else if (!oldRoom.subject.equals(roomName)
							|| !oldRoom.extraData.equals(card)
							|| !oldRoom.description.equals(description))
					{
						// change roomname、card or description
						mod = 1;
						displaySystemMessage = true;
					}
				}
				// build the system message text
				String content = null;
				if (displaySystemMessage)
				{

					if (ownJid.equals(sender))
					{
						// self
						String ownName = PersonInfoManager.getNickName(false);
						if (mod == 0)
						{
							content = context
									.getString(R.string.muc_modify_room_public,ownName);
						}else{
							content = context
									.getString(R.string.muc_modify_room_card,ownName);
						}
						
					}
					else
					{
						RoomItem.MemberInfo occupant = com.quararex.youni.modules.muc.RoomManager.getMember(sender);
						if (mod == 0)
						{
							content = context
									.getString(R.string.muc_modify_room_public,occupant.getDisplayName());
						}else{
							content = context
									.getString(R.string.muc_modify_room_card,occupant.getDisplayName());
						}						
					}
				}
				// save system message according to mod
				if (displaySystemMessage)
				{
					MucMessage sysMsg = new MucMessage(mod,
							content,
							roomJid,
							roomName,
							description);

					MucHelper.saveSystemMessage(context, sysMsg, roomJid);
				}

				// update room in roomCache
				if (room != null)
				{
					// The cache is replaced only after the old values were read for the comparison
					// above.
					RoomCache.getInstance().mergeRoom(
							roomJid,
							room);
				}

				// send notification outside
				Intent intent = new Intent("com.youni.muc.ROOM_CHANGE");
				intent.putExtra("room_jid", roomJid);
				if (roomName != null)
				{
					intent.putExtra("room_name", roomName);
				}
				if (card != null)
				{
					intent.putExtra("avatar_url", card);
				}
				if (room != null)
				{
					if (!TextUtils.isEmpty(description))
					{
						intent.putExtra("room_des", description);
					}
					intent.putExtra("room_public", isPublic);
					intent.putExtra("room_owner_check", ownerCheck);
				}
				context.sendBroadcast(intent);

			}
			// send ack only when the room was updated
			if (updated > 0)
			{
				sendAck(msg);
			}
		}
		else if (ownJid.equals(sender))
		{
			// message sent by self, only ack it
			sendAck(msg);
		}
		else
		{
			// other message sent by others
			XMessage message = XMessage.fromEnvelope(msg, context);
			// Messages that cannot be parsed into an XMessage are neither acked nor dispatched.
			if (message != null)
			{
				// send reciept packet for all notifiying messages
				sendAck(msg);
				// send notification
				sink.dispatchMessage(message);
			}
		}
	}

	private void sendAck(org.jivesoftware.smack.c.e msg) {
		ReceiptIQ ack = new ReceiptIQ();
		// The receipt echoes the original type, sender and id; send failures are swallowed, so a
		// lost ack is not retried here.
		ack.a(org.jivesoftware.smack.c.d.a_2.b);
		ack.code = "200";
		ack.h(ownJid + "@mim.example/android");
		ack.messageType = msg.b().name();
		ack.replyTo = msg.i();
		ack.messageId = msg.g();
		try
		{
			connection.a(ack);
		}
		catch (Exception e)
		{}
	}

	private void handleSelfJoin(String roomJid, boolean isSelfJoined)
	{
		// For a join seen before the room is known locally, the room is fetched and saved first;
		// if the fetch fails no join notice is written.
		if (!isSelfJoined)
		{
			RoomItem item = RoomManager.fetchRoomItem(connection, roomJid);
			if(item==null){return;}
			MucHelper.saveRoom(context, item);
			setRoomEnabled(roomJid, true);
		}
		String displayName = PersonInfoManager.getNickName(false);
		// create system message for op: xx join followed by room name
		String roomName = RoomCache.getInstance().getRoomName(roomJid);
		String content = context.getString(R.string.muc_op_self_joined, displayName, roomName);
		MucHelper.saveMucMessage(context, null, content, 0, roomJid, null);
	}

	private void handleOccupantLeft(final String occupantJid, final String roomJid)
	{
		// check the cache to see if the room is known
		String occupants = RoomCache.getInstance().getOccupants(roomJid);
		if (occupants != null)
		{
			// remove this occupant from database
			// create a system message for op
			String[] occupantJids = occupants.split(";");
			StringBuilder sb = new StringBuilder();
			// Despite its name, isFirst turns true after the first kept entry, so ';' goes only
			// between entries: "a;b;c" minus "b" gives "a;c".
			boolean isFirst = false;
			for (String str : occupantJids)
			{
				if (!str.equals(occupantJid))
				{
					if (isFirst)
					{
						sb.append(";");
					}
					else
					{
						isFirst = true;
					}
					sb.append(str);
				}
			}
			// Only a changed list is written back, but the leave notice is saved even when the jid
			// was not in the list.
			if (!occupants.equals(sb.toString()))
			{
				// occupants has changed, update it
				MucHelper.updateOccupants(context, roomJid, sb.toString());
			}

			RoomItem.MemberInfo leaver = com.quararex.youni.modules.muc.RoomManager.getMember(occupantJid);
			String content = context.getString(R.string.muc_op_occupant_left,leaver.getDisplayName());
			MucHelper.saveMucMessage(context, null, content, 0, roomJid, null);
		}
	}

	// self was removed from the room: mark it as left
	private void handleOccupantUnavailable(String roomJid)
	{
		RoomItem room = RoomCache.getInstance().getRoom(roomJid);
		if (room != null)
		{
			// update room occupants and status
			ContentValues cv = new ContentValues();
			String occupants = MucHelper.removeOccupant(room.getOccupants(), ownJid);
			cv.put("occupants", occupants);

			cv.put("status", 1);
			String where = "room_jid = ?";
			int updated = context.getContentResolver().update(
					RoomProvider.RoomTable.uri, cv, where,
					new String[] { roomJid });
			if (updated > 0)
			{
				clearRoomEnabled(roomJid);
				room.setOccupants(occupants);
				room.status = 1;
				Intent intent = new Intent("com.youni.muc.ROOM_CHANGE");
				Bundle bundle = new Bundle();
				bundle.putParcelable("room", room);
				intent.putExtras(bundle);
				context.sendBroadcast(intent);

				// create system message for op
				String content = context.getString(R.string.muc_op_occupant_left, "");
				MucHelper.saveMucMessage(context, null, content, 0, roomJid, null);
			}
		}
	}

	/**
	 * Leave the room. Room enabled will be cleared, and all related db entries
	 * will be removed.
	 * 
	 * @param roomJid
	 *            the room jid
	 */
	public final void leaveRoom(String roomJid)
	{
		// The enabled entry is cleared before the delete, so it is cleared even when no room row
		// existed.
		clearRoomEnabled(roomJid);
		int count = context.getContentResolver()
				.delete(RoomProvider.RoomTable.uri, "room_jid = ?", new String[] { roomJid });
		if (count > 0)
		{
			RoomCache.getInstance().removeRoom(roomJid);
			// The thread id is registered as deleting before the background delete and removed
			// after it, so other code can skip a thread being removed.
			final long threadId = Telephony.Threads.getOrCreateThreadId(context, roomJid);
			MessageSender.addDeletingThread(threadId);
			new Thread()
			{
				@Override
				public void run()
				{
					Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
					context.getContentResolver().delete(uri, null, null);
					MessageSender.removeDeletingThread(threadId);
				}
			}.start();
			Intent intent = new Intent("com.youni.muc.MUC_QUITED");
			context.sendBroadcast(intent);
		}
	}
}
