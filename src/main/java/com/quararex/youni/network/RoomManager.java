/*
 * Manages group chat rooms for one user over a Connection: creating rooms, adding members,
 * updating, leaving and destroying them, and keeping the local room table and RoomCache in step
 * with the server. The static initializer registers packet parsers before any instance exists,
 * because several replies below are cast to the custom packet types those parsers produce. Each
 * instance owns a MucPresenceListener (roomStore) that holds per-room enabled flags; creation sets
 * a room's flag before any server call and clears it on failure. syncRooms runs in a background
 * thread: it refreshes the cached max-user limit when the stored date is not today, removes
 * duplicate local rows, fetches the server's room list until that has succeeded once, and then
 * closes roomStore. Member additions sort each jid into one of four status codes, and these codes
 * decide both the occupant string and the notices saved into the room.
 */
package com.quararex.youni.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.avatar.AvatarSyncer;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.packet.RoomSizeIQ;
import com.quararex.youni.network.packet.SizeLimitExtension;
import com.quararex.youni.network.packet.UniqueIQ;
import com.quararex.youni.network.provider.RoomSizeIQProvider;
import com.quararex.youni.network.provider.SizeLimitProvider;
import com.quararex.youni.network.provider.UniqueIQProvider;
import com.quararex.youni.providers.RoomProvider;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.a.d_2;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.d.c;
import org.jivesoftware.smack.u;
import org.jivesoftware.smack.w;

public final class RoomManager {
    /**
     * Owned by this manager and built from the same connection and user id; it receives packets
     * through acceptPacket and holds the enabled flags that creation, refresh and sync set or
     * clear.
     */
    private MucPresenceListener roomStore;
    private Context context;
    private String userId;
    private static String groupChatDomain;
    // Result codes of a member check when adding someone to a room
    private static final Integer STATUS_SUCCESS;
    private static final Integer STATUS_VERSION_UNSUPPORTED;
    private static final Integer STATUS_NOT_MEMBER;
    private static final Integer STATUS_NOT_YOUNI;
    /**
     * Guards the check-then-set of a room's enabled flag in refreshRoom, so two concurrent callers
     * cannot both start a refresh for one room.
     */
    private Object lock;
    // Stored as "<date>|<max users>"
    public static String mucConfig;

    static {
        // rooms are made under the domain the app tells a room by (MucHelper.hasMucDomain)
        groupChatDomain = MucHelper.mucDomain;
        // These boxed constants are compared by identity elsewhere (status == STATUS_NOT_MEMBER).
        // That works because checkMemberStatus returns these same objects, so any new code must
        // also be returned as a shared constant.
        STATUS_SUCCESS = Integer.valueOf(1);
        STATUS_VERSION_UNSUPPORTED = Integer.valueOf(2);
        STATUS_NOT_MEMBER = Integer.valueOf(3);
        STATUS_NOT_YOUNI = Integer.valueOf(4);
        
        // Parsers are keyed by element name and namespace. The muc#config query maps to
        // RoomSizeIQProvider, the unique element to UniqueIQProvider and size-limit to
        // SizeLimitProvider; syncRooms, createRoomInternal and queryMemberStatus cast replies to
        // these types.
        c pm = c.a();
        pm.a("query", "http://jabber.org/protocol/disco#items", new org.jivesoftware.a.d.d());
        pm.a("query", "http://jabber.org/protocol/disco#info", new org.jivesoftware.a.d.c());
        pm.b("x", "jabber:x:data", new org.jivesoftware.a.d.b_2());
        pm.b("x", "http://jabber.org/protocol/muc#user", new org.jivesoftware.a.d.g());
        pm.a("query", "http://jabber.org/protocol/muc#admin", new org.jivesoftware.a.d.e());
        pm.a("query", "http://jabber.org/protocol/muc#owner", new org.jivesoftware.a.d.f());
        pm.a("query", "http://jabber.org/protocol/muc#config", new RoomSizeIQProvider());
        pm.b("size-limit", "urn:size-limit", new SizeLimitProvider());
        pm.a("unique", "http://jabber.org/protocol/muc#unique", new UniqueIQProvider());
    }

    /**
     * The lock is created before roomStore, which is built last from the connection, context, user
     * id and NetworkManager.
     */
    protected RoomManager(Connection conn, Context ctx, String uid, NetworkManager nm) {
        super();
        lock = new Object();
        context = ctx;
        userId = uid;
        roomStore = new MucPresenceListener(uid, context, conn, nm);
    }

    /**
     * Hands every incoming packet to roomStore and returns its result unchanged.
     */
    protected final boolean acceptPacket(org.jivesoftware.smack.c.f p) {
        return roomStore.handlePacket(p);
    }

    /**
     * Starts a thread and returns at once. After both steps, including when the labeled block is
     * left early, the thread calls roomStore.close().
     */
    protected final void syncRooms(final Connection connection) {
        new Thread() {
            public final void run() {
                if (connection.j()) {
                    // Loaded from preferences only on the first read; clearCache sets it back to
                    // null, so the next read goes to preferences again.
                    if (mucConfig == null) {
                        mucConfig = AppContext.getPreference("muc_date_config", "");
                    }
                    // The server is asked only when nothing is stored or the stored date part
                    // differs from today's formatted date. A limit saved earlier today skips the
                    // request, so the refresh happens at most once per date unless it fails.
                    if (mucConfig.equals("") || (!mucConfig.split("\\|")[0].equals(TimeFormatter.formatDate(System.currentTimeMillis())))) {
                        try {
                            RoomSizeIQ s = new RoomSizeIQ();
                            s.g(groupChatDomain);
                            s.a(org.jivesoftware.smack.c.d.a_2.a);
                            // The collector filters on the packet id s.g() and is registered
                            // before the send, so a reply cannot arrive before anything is
                            // listening. collector.a() releases it after the wait, whatever came
                            // back.
                            org.jivesoftware.smack.k collector = connection.a(new org.jivesoftware.smack.b.f(s.g()));
                            connection.a(s);
                            // Waits with u.b() as the argument; a null result is treated as no
                            // response.
                            org.jivesoftware.smack.c.d response = (org.jivesoftware.smack.c.d)collector.a(u.b());
                            collector.a();
                            if (response == null) {
                                throw new w("No response from the server.");
                            } else {
                                // A reply whose e() equals a_2.d becomes a w carrying j(). The
                                // catch below only logs it, which leaves mucConfig unchanged, so
                                // the next sync asks again.
                                if (response.e() == org.jivesoftware.smack.c.d.a_2.d) {
                                    throw new w(response.j());
                                }
                            }
                            // The cast depends on the muc#config provider registered in the static
                            // block.
                            s = (RoomSizeIQ)response;

                            if (s != null) {
                                // saveMaxUsers stamps today's date, and that date is what stops
                                // further requests today.
                                saveMaxUsers(s.getRoomSize());
                            }
                        } catch (w e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Labeled so that a failure while fetching the server's room list can abandon the
                // initial import without skipping roomStore.close() below.
                roomSync:
                if (connection.j()) {
                    ContentResolver resolver = context.getContentResolver();
                    ArrayList<String> roomJids = new ArrayList<String>();
                    StringBuilder needDeleteIds = new StringBuilder();
                    // Collects the ids of duplicate rows into one comma list, such as "4,9", which
                    // is deleted in a single call after the cursor is closed.
                    boolean hasDelete = false;
                    
                    Cursor c = null;
                    try {
                        // Reads every stored room. The first row seen for a roomJid is kept and
                        // put into RoomCache.
                        c = resolver.query(RoomProvider.RoomTable.uri, RoomItem.COLUMNS, null, null, null);
                        if (c != null) {
                            while (c.moveToNext()) {
                                RoomItem ri = new RoomItem();
                                ri.loadFromCursor(c);
                                // Rows repeating an already seen room are removed
                                if (roomJids.contains(ri.roomJid)) {
                                    if (hasDelete) {
                                        needDeleteIds.append(',');
                                    } else {
                                        hasDelete = true;
                                    }
                                    needDeleteIds.append(ri.id);
                                } else {
                                    roomJids.add(ri.roomJid);
                                    RoomCache.getInstance().addRoom(ri);
                                    // A stored status of 0 disables the room in roomStore;
                                    // syncRoomState also skips cached rooms with status 0.
                                    if (ri.status == 0) {
                                        roomStore.setRoomEnabled(ri.roomJid, false);
                                    }
                                }
                            }
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    
                    if (hasDelete) {
                        // Ids 4 and 9 give the selection "_id in (4,9)".
                        resolver.delete(RoomProvider.RoomTable.uri, "_id in (" + needDeleteIds.toString() + ")", null);
                    }
                    
                    // The server list is fetched until muc_init_status is "1". The flag is set
                    // even when the list is null or empty, but not when the request throws or
                    // connection.j() turns false mid-loop, because both of those break out first.
                    if (!"1".equals(AppContext.getPreference("muc_init_status", "0"))) {
                        Iterator<String> iter;
                        try {
                            // Any exception abandons the import and leaves the flag unset, so the
                            // next sync retries. The returned iterator supplies the room jids
                            // stored below.
                            iter = org.jivesoftware.a.b.b_2.a(connection, userId + "@im.example");
                        } catch (Exception e) {
                            break roomSync;
                        }
                        
                        if (iter != null) {
                            ArrayList<RoomItem> roomItems = new ArrayList<RoomItem>();
                            while (iter.hasNext()) {
                                String roomJid = iter.next();
                                // Each room needs its own info fetch. If connection.j() turns
                                // false partway, everything gathered so far is dropped and no rows
                                // are inserted.
                                if (connection.j()) {
                                    RoomItem item = fetchRoomItem(connection, roomJid);
                                    // A failed fetch still yields a row holding only the jid, so
                                    // the room is kept locally.
                                    if (item == null) {
                                        item = new RoomItem();
                                        item.roomJid = roomJid;
                                    }
                                    roomItems.add(item);
                                } else {
                                    break roomSync;
                                }
                            }

                            final int size = roomItems.size();
                            if (size > 0) {
                                ContentValues[] values = new ContentValues[size];
                                for (int i = 0; i < size; i++) {
                                    values[i] = MucHelper.toContentValues(roomItems.get(i));
                                }
                                // The cache, the enabled flags and the change broadcast are
                                // updated only when the provider reports inserted rows.
                                int result = resolver.bulkInsert(RoomProvider.RoomTable.uri, values);
                                if (result > 0) {
                                    for (int i = 0; i < size; i++) {
                                        RoomItem item = roomItems.get(i);
                                        RoomCache.getInstance().addRoom(item);
                                        // A room is enabled only when its occupant string was
                                        // fetched; rows that hold only a jid have null occupants
                                        // and start disabled.
                                        roomStore.setRoomEnabled(item.roomJid, item.getOccupants() != null);
                                    }
                                    
                                    context.sendBroadcast(new Intent("com.youni.muc.MUC_HAS_CHANGE_ACTION"));
                                }
                            }
                        }
                        
                        AppContext.putPreference("muc_init_status", "1");
                        context.sendBroadcast(new Intent("com.youni.muc.MUC_INIT_SUCCESS_ACTION"));
                    }
                }

                roomStore.close();
            }
        }.start();
    }

    /**
     * Returns null when connection.j() is false or the info request throws. Otherwise it copies
     * the info fields into a new RoomItem and fills the occupants from getRoomFeatures, which may
     * itself be null. It uses no instance state, so refreshRoomInfo and syncRoomState call it
     * directly.
     */
    public static RoomItem fetchRoomItem(Connection connection, String roomJid) {
        if (connection.j()) {
            org.jivesoftware.a.b.d roomInfo;
            
            try {
                roomInfo = org.jivesoftware.a.b.b_2.b(connection, roomJid);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            
            RoomItem room = new RoomItem();
            room.roomJid = roomJid;
            room.subject = roomInfo.b();
            room.owner = roomInfo.c();
            room.createTime = roomInfo.e();
            room.maxUsers = roomInfo.f();
            room.description = roomInfo.a();
            room.publicRoom = roomInfo.g();
            room.ownerCheck = roomInfo.h();
            room.extraData = roomInfo.d();
            // The occupant string is the feature list built by getRoomFeatures, in the same
            // ';'-separated form that createRoom and addMember write.
            room.setOccupants(getRoomFeatures(connection, roomJid));
            return room;
        }
        return null;
    }

    /**
     * Returns null when conn.j() is false, when no features come back, or on any exception;
     * otherwise it returns the trimmed feature names joined by ';'.
     */
    private static String getRoomFeatures(Connection conn, String roomJid) {
        if (!conn.j()) {
            return null;
        }
        
        try {
            d_2 subscription = null;
            boolean first = true;
            // Takes the instance that d_2.a(conn) returns and creates a new d_2 for the connection
            // only when that is null.
            d_2 tempSubscription = d_2.a(conn);
            if (tempSubscription == null) {
                tempSubscription = new d_2(conn);
            }
            subscription = tempSubscription;

            org.jivesoftware.a.c.d result = subscription.c(roomJid);
            StringBuilder builder = new StringBuilder();
            Iterator<org.jivesoftware.a.c.d.a_2> iter = result.b();
            while (iter.hasNext()) {
                String feature = iter.next().a();
                // Keep only the part after the last '/'
                int last_index = feature.lastIndexOf(47);
                if (last_index != -1) {
                    feature = feature.substring(last_index + 1);
                }

                // The separator goes before every feature except the first, so ["x","y"] gives
                // "x;y".
                if (!first) {
                    builder.append(';');
                } else {
                    first = false;
                }
                builder.append(feature);
            }
            return ((builder.length() == 0) ? null : builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the answer from formToSubmit.c() and copies in each field whose a() is not "hidden"
     * and whose c() is not null, then sets the five room settings. A w from submitting is passed
     * up to createRoomInternal, which then abandons the room.
     */
    private static void applyRoomConfig(org.jivesoftware.a.b.b_2 muc, String name, String imgUrl, String desc, boolean publicRoom, boolean needCheck, org.jivesoftware.a.a_2 formToSubmit) throws w {
        org.jivesoftware.a.a_2 submitForm = formToSubmit.c();
        Iterator<org.jivesoftware.a.b_2> fields = formToSubmit.a();
        while (fields.hasNext()) {
            org.jivesoftware.a.b_2 fieldOld = fields.next();
            if ("hidden".equals(fieldOld.a()) || fieldOld.c() == null) {
                continue;
            }
            
            submitForm.a(fieldOld.c());
        }

        // g.e is applied to the three text values before they are placed in the form.
        name = org.jivesoftware.smack.f.g.e(name);
        imgUrl = org.jivesoftware.smack.f.g.e(imgUrl);
        desc = org.jivesoftware.smack.f.g.e(desc);

        submitForm.a("muc#roomconfig_roomname", name);
        submitForm.a("muc#roomconfig_roomimage", imgUrl);
        submitForm.a("muc#roomconfig_roomdesc", desc);
        submitForm.a("muc#roomconfig_publicroom", publicRoom);
        submitForm.a("muc#roomconfig_needcheck", needCheck);
        muc.a(submitForm);
    }

    /**
     * Works in three stages: get a unique id from the server, join the new room as userId, then
     * read defaults from the config form and, when a name is given, submit the settings. Returns
     * null when no id comes back or the join fails, both of which clear the enabled flag, or when
     * reading or submitting the form throws a w, which also calls muc.a().
     */
    private RoomItem createRoomInternal(Connection conn, String name, String imgUrl, String desc, boolean publicRoom, boolean needCheck, Bitmap image) {
        RoomItem createdRoom = null;
        String uniqueId;
        try {
            UniqueIQ iq = new UniqueIQ();
            iq.g(groupChatDomain);
            iq.a(org.jivesoftware.smack.c.d.a_2.a);
            org.jivesoftware.smack.k collector = conn.a(new org.jivesoftware.smack.b.f(iq.g()));
            conn.a(iq);
            org.jivesoftware.smack.c.d response = (org.jivesoftware.smack.c.d)collector.a(u.b());
            collector.a();
            if (response == null) {
                throw new w("No response from the server.");
            }
            if (response.e() == org.jivesoftware.smack.c.d.a_2.d) {
                throw new w(response.j());
            }
            
            // The cast depends on UniqueIQProvider, registered for the unique element.
            uniqueId = ((UniqueIQ) response).uniqueId;
        } catch (w e) {
            e.printStackTrace();
            uniqueId = null;
        }
        
        // A null or empty id skips creation, and null is returned.
        if (uniqueId != null && uniqueId.length() != 0) {
            String roomJid = uniqueId + "@" + groupChatDomain;
            org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(conn, roomJid);
            // Set before the join; each failure path below undoes it with clearRoomEnabled.
            roomStore.setRoomEnabled(roomJid, true);
            try {
                muc.a(userId);
            } catch (w e) {
                roomStore.clearRoomEnabled(roomJid);
                return null;
            }
            
            createdRoom = new RoomItem();
            createdRoom.roomJid = roomJid;
            createdRoom.createTime = System.currentTimeMillis();
            try {
                org.jivesoftware.a.a_2 form = muc.c();
                org.jivesoftware.a.b_2 field = form.b("muc#roomconfig_maxusers");
                if (field != null) {
                    try {
                        // Only the first value is read. A missing or non-numeric value falls back
                        // to 10, the same floor that saveMaxUsers enforces; if the field itself is
                        // absent, maxUsers keeps the RoomItem default.
                        String value = field.b().next();
                        createdRoom.maxUsers = Integer.parseInt(value);
                    } catch (Exception e) {
                        createdRoom.maxUsers = 10;
                    }
                }
                
                field = form.b("muc#roomconfig_roomdesc");
                if (field != null) {
                    Iterator<String> iter = field.b();
                    if (iter.hasNext()) {
                        createdRoom.description = iter.next();
                    }
                }
                
                field = form.b("muc#roomconfig_publicroom");
                if (field != null) {
                    Iterator<String> iter = field.b();
                    if (iter.hasNext()) {
                        // Expects a numeric string, such as "1" or "0".
                        createdRoom.publicRoom =  Integer.valueOf(iter.next());
                    }
                }
                
                field = form.b("muc#roomconfig_needcheck");
                if (field != null) {
                    Iterator<String> iter = field.b();
                    if (iter.hasNext()) {
                        createdRoom.ownerCheck =  Integer.valueOf(iter.next());
                    }
                }
                
                // Without a name nothing is submitted, and the item keeps the defaults just read
                // from the form.
                if (name != null && name.length() > 0) {
                    String url = imgUrl;
                    // An explicit imgUrl takes priority. The bitmap is uploaded under the unique
                    // id only when no URL is given, and the upload's return value is then used as
                    // the URL.
                    if (url == null && image != null) {
                        url = AvatarSyncer.uploadGroupAvatar(context, image, uniqueId);
                    }
                    applyRoomConfig(muc, name, url, desc, publicRoom, needCheck, form);
                    
                    // The local fields copy the submitted values instead of rereading the form.
                    createdRoom.subject = name;
                    createdRoom.extraData = url;
                    createdRoom.description = desc;
                    createdRoom.publicRoom = Integer.valueOf((publicRoom ? 1 : 0));
                    createdRoom.ownerCheck = Integer.valueOf((needCheck ? 1 : 0));
                }
            } catch (w e) {
                e.printStackTrace();
                // muc.a() is the same call destroyRoom makes, and the room's enabled flag is
                // cleared after it.
                muc.a();
                roomStore.clearRoomEnabled(roomJid);
                createdRoom = null;
            }
        }
        
        return createdRoom;
    }

    /**
     * The creator becomes the owner and the only occupant; the room is saved together with a
     * creation notice.
     */
    protected final RoomItem createRoom(Connection conn, String name, String imgUrl, String desc, boolean publicRoom, boolean needCheck, Bitmap image) {
        RoomItem result = createRoomInternal(conn, name, imgUrl, desc, publicRoom, needCheck, image);
        if (result != null) {
            result.owner = userId;
            result.setOccupants(userId);
            
            MucHelper.saveRoom(context, result);
            
            String text = context.getString(R.string.muc_op_create_success, result.subject);
            MucHelper.saveMucMessage(context, null, text, 0L, result.roomJid, null);
        }
        
        return result;
    }

    /**
     * The member check runs after the room exists. A null status, meaning the check failed,
     * destroys the room and returns null. STATUS_NOT_MEMBER also destroys it but returns the item
     * with extraFlag set to 1, unlike the null returned for a failed check.
     */
    protected final RoomItem createRoomAndJoin(Connection conn, String name, String memberName, String imgUrl, String desc, boolean publicRoom, boolean needCheck, Bitmap image) {
        RoomItem createdRoom = createRoomInternal(conn, name, imgUrl, desc, publicRoom, needCheck, image);
        if (createdRoom == null)
            return null;

        memberName = AccountUtils.stripCountryCode(memberName);
        Integer 
            status = checkMemberStatus(conn, createdRoom.roomJid, memberName);
        if (status == null) {
            destroyRoom(conn, createdRoom.roomJid);
            return null;
        }
        
        if (status == STATUS_NOT_MEMBER) {
            destroyRoom(conn, createdRoom.roomJid);
            createdRoom.extraFlag = 1;
            return createdRoom;
        }

        createdRoom.owner = userId;
        // The member joins the occupants for every status other than STATUS_NOT_MEMBER, including
        // STATUS_VERSION_UNSUPPORTED and STATUS_NOT_YOUNI; for example, the result is "me;bob".
        createdRoom.setOccupants(userId + ';' + memberName);
        MucHelper.saveRoom(context, createdRoom);
        
        String text = context.getString(R.string.muc_op_create_success, createdRoom.subject);
        MucHelper.saveMucMessage(context, null, text, 0L, createdRoom.roomJid, null);
        
        // Saves the notice that matches the status.
        notifyAddResult(status, createdRoom.roomJid, memberName);
        
        return createdRoom;
    }

    /**
     * The room is abandoned only when every listed member comes back as STATUS_NOT_MEMBER; any
     * other mix goes ahead.
     */
    protected final RoomItem createRoomWithMembers(Connection conn, String name, String[] members, String imgUrl, String desc, boolean publicRoom, boolean needCheck, Bitmap image) {
        RoomItem createdRoom = createRoomInternal(conn, name, imgUrl, desc, publicRoom, needCheck, image);
        if (createdRoom == null)
            return null;

        HashMap<Integer, ArrayList<String>> status = queryMemberStatus(conn, createdRoom.roomJid, members);
        if (status == null) {
            destroyRoom(conn, createdRoom.roomJid);
            return null;
        }
        
        // With 3 members all not members, the room is destroyed; with 2 of 3 not members, it is
        // kept and one member is added. A non-null map always holds all four keys, so get returns
        // a list here.
        if (status.get(STATUS_NOT_MEMBER).size() == members.length) {
            destroyRoom(conn, createdRoom.roomJid);
            createdRoom.extraFlag = 1;
            return createdRoom;
        }
        
        // Saved before notifyMemberResults, so the creation notice comes before the per-member
        // notices.
        String text = context.getString(R.string.muc_op_create_success, createdRoom.subject);
        MucHelper.saveMucMessage(context, null, text, 0L, createdRoom.roomJid, null);
        
        String jids = notifyMemberResults(status, createdRoom.roomJid);
        
        createdRoom.owner = userId;
        // The jid string already starts with ';', so userId is joined directly; for example, "me"
        // plus ";a;b" gives "me;a;b".
        createdRoom.setOccupants(userId + jids);
        MucHelper.saveRoom(context, createdRoom);
        
        return createdRoom;
    }

    /**
     * Returns -1 when the check fails, 1 when the user is not a member, and otherwise 0 after
     * updating the occupants and saving a notice.
     */
    protected final int addMember(Connection conn, String roomJid, String memberName) {
        memberName = AccountUtils.stripCountryCode(memberName);
        
        Integer 
            status = checkMemberStatus(conn, roomJid, memberName);
        if (status == null)
            return -1;
        if (status == STATUS_NOT_MEMBER)
            return 1;
        
        // Appends to the occupants held in RoomCache, so "me;a" becomes "me;a;bob".
        String occupants = RoomCache.getInstance().getOccupants(roomJid);
        MucHelper.updateOccupants(context, roomJid, occupants + ';' + memberName);
        notifyAddResult(status, roomJid, memberName);
        
        return 0;
    }

    /**
     * Uses the same return codes as addMember: -1 when the query fails, 1 when every listed member
     * is not a member, and 0 otherwise.
     */
    protected final int addMembers(Connection conn, String roomJid, String[] members) {
        HashMap<Integer, ArrayList<String>> status = queryMemberStatus(conn, roomJid, members);
        if (status == null)
            return -1;
        if ((status.get(STATUS_NOT_MEMBER)).size() == members.length)
            return 1;
        
        String jids = notifyMemberResults(status, roomJid);
        String occupants = RoomCache.getInstance().getOccupants(roomJid);
        MucHelper.updateOccupants(context, roomJid, occupants + jids);
        
        return 0;
    }

    /**
     * Saves up to four notices into the room, one for each non-empty status group. Returns the
     * jids to add to the occupants, each prefixed with ';'. Success, version-unsupported and
     * not-Youni jids are included; not-member jids are left out.
     */
    private String notifyMemberResults(HashMap<Integer, ArrayList<String>> status, String roomJid) {
        Context context = this.context;
        ArrayList<String> members = status.get(STATUS_SUCCESS);
        StringBuilder jids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        boolean hasName = false;
        // Every successful name is listed, joined by the ideographic comma "、".
        for (String jid : members) {
            jids.append(';').append(jid);
            RoomItem.MemberInfo info = com.quararex.youni.modules.muc.RoomManager.getMemberInfo(jid, false);
            if (hasName) {
                names.append("、");
            } else {
                hasName = true;
            }
            names.append(info.getDisplayName());
        }
        
        if (names.length() > 0) {
            String text = context.getString(R.string.muc_op_add_success, names.toString());
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, null);
        }

        // At most two names are listed, the rest only counted
        StringBuilder 
            versionUnsupportedNames = new StringBuilder();
        StringBuilder versionJids = new StringBuilder();
        members = status.get(STATUS_VERSION_UNSUPPORTED);
        int 
            versionCount = 0;
        Iterator<String> iter = members.iterator();
        while (iter.hasNext()) {
            String jid = iter.next();
            jids.append(';').append(jid);
            RoomItem.MemberInfo info = com.quararex.youni.modules.muc.RoomManager.getMemberInfo(jid, false);
            // Names after the second are counted but not listed. For example, jids a, b and c give
            // "A、B", a count of 3, and the resource that also receives the count.
            if (versionCount < 2) {
                if (versionCount > 0) {
                    versionUnsupportedNames.append("、");
                }
                versionUnsupportedNames.append(info.getDisplayName());
            }
            
            if (versionCount > 0) {
                versionJids.append(';');
            }
            versionJids.append(jid);
            versionCount++;
        }
        
        if (versionCount > 0) {
            String text;
            // One of three resources is chosen by count: 1, 2, or more than 2. Only the last one
            // receives the count.
            if (versionCount > 2) {
                text = context.getString(R.string.muc_op_add_version_no_support3, versionUnsupportedNames.toString(), versionCount);
            } else if (versionCount == 2) {
                text = context.getString(R.string.muc_op_add_version_no_support2, versionUnsupportedNames.toString());
            } else {
                text = context.getString(R.string.muc_op_add_version_no_support, versionUnsupportedNames.toString());
            }
            // The remind key is built from every unsupported jid, not just the two named ones,
            // with false as the second argument; the not-Youni block below passes true.
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, MucHelper.getRemindUpgradeKey(versionJids.toString(), false));
        }
        
        StringBuilder noYouniNames = new StringBuilder();
        StringBuilder noYouniJids = new StringBuilder();
        members =  status.get(STATUS_NOT_YOUNI);
        iter = members.iterator();
        int noYouniCount = 0;
        while (iter.hasNext()) {
            String jid = iter.next();
            jids.append(';').append(jid);
            RoomItem.MemberInfo info = com.quararex.youni.modules.muc.RoomManager.getMemberInfo(jid, false);
            if (noYouniCount < 2) {
                if (noYouniCount > 0) {
                    noYouniNames.append("、");
                }
                noYouniNames.append(info.getDisplayName());
            }
            
            if (noYouniCount > 0) {
                noYouniJids.append(';');
            }
            noYouniJids.append(jid);
            noYouniCount++;
        }
        
        if (noYouniCount > 0) {
            String text;
            if (noYouniCount > 2) {
                text = context.getString(R.string.muc_op_add_no_younier3, noYouniNames.toString(), noYouniCount);
            } else if (noYouniCount == 2) {
                text = context.getString(R.string.muc_op_add_no_younier2, noYouniNames.toString());
            } else {
                text = context.getString(R.string.muc_op_add_no_younier, noYouniNames.toString());
            }
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, MucHelper.getRemindUpgradeKey(noYouniJids.toString(), true));
        }
        
        // All not-member names are listed, and these jids are never appended to the returned
        // string.
        StringBuilder notMemberNames = new StringBuilder();
        hasName = false;
        members = status.get(STATUS_NOT_MEMBER);
        iter = members.iterator();
        while (iter.hasNext()) {
            String jid = iter.next();
            RoomItem.MemberInfo info = com.quararex.youni.modules.muc.RoomManager.getMemberInfo(jid, false);
            if (hasName) {
                notMemberNames.append("、");
            } else {
                hasName = true;
            }
            notMemberNames.append(info.getDisplayName());
        }
        
        if (notMemberNames.length() > 0) {
            String text = context.getString(R.string.muc_op_add_os_no_support, notMemberNames.toString());
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, null);
        }
        
        // For example, success a, unsupported b and not-member c give ";a;b".
        return jids.toString();
    }

    /**
     * Single-member counterpart of notifyMemberResults; STATUS_NOT_MEMBER, or any other value,
     * saves nothing.
     */
    private void notifyAddResult(int status, String roomJid, String jid) {
        Context context = this.context;
        RoomItem.MemberInfo info = com.quararex.youni.modules.muc.RoomManager.getMemberInfo(jid, false);
        if (status == STATUS_SUCCESS.intValue()) {
            String text = context.getString(R.string.muc_op_add_success, info.getDisplayName());
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, null);
        } else if (status == STATUS_VERSION_UNSUPPORTED.intValue()) {
            String text = context.getString(R.string.muc_op_add_version_no_support, info.getDisplayName());
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, MucHelper.getRemindUpgradeKey(jid, false));
        } else if (status == STATUS_NOT_YOUNI.intValue()) {
            String text = context.getString(R.string.muc_op_add_no_younier, info.getDisplayName());
            MucHelper.saveMucMessage(context, null, text, 0L, roomJid, MucHelper.getRemindUpgradeKey(jid, true));
        }
    }

    private HashMap<Integer, ArrayList<String>> queryMemberStatus(Connection connection, String roomJid, String[] memberNames) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        int l = memberNames.length;
        ArrayList<String> jids = new ArrayList<String>(l);
        for (int i = 0; i < l; i++) {
            String memberName = AccountUtils.stripCountryCode(memberNames[i]);
            jids.add((new StringBuilder(String.valueOf(memberName))).append("@im.example").toString());
        }

        ArrayList<String> successList = new ArrayList<String>();
        ArrayList<String> versionUnsupportedList = new ArrayList<String>();
        ArrayList<String> notMemberList = new ArrayList<String>();
        ArrayList<String> noYouniList = new ArrayList<String>();
        try {
            Iterator<org.jivesoftware.a.c.e.a_2> result = muc.a(jids);
            while (result.hasNext()) {
                org.jivesoftware.a.c.e.a_2 member = result.next();
                String jid = org.jivesoftware.smack.f.g.a(member.d());
                if (("1".equals(member.g()))) {
                    if (("0".equals(member.i()))) {
                        noYouniList.add(jid);
                    } else if (("0".equals(member.h()))) {
                        versionUnsupportedList.add(jid);
                    } else {
                        successList.add(jid);
                    }
                } else {
                    notMemberList.add(jid);
                }
            }
        } catch (w e) {
            // Any w produces null. Only an error whose b() is 405, carrying a SizeLimitExtension
            // with a positive limit, saves and broadcasts the new limit; for example, a limit of
            // 30 stores "<today>|30".
            org.jivesoftware.smack.c.m error = e.b();
            if ((error != null)) {
                // 405 carries the server's current room size limit
                if ((error.b() == 405)) {
                    org.jivesoftware.smack.c.g ext = error.a("size-limit", "urn:size-limit");
                    if ((ext instanceof SizeLimitExtension)) {
                        int size = ((SizeLimitExtension) ext).getLimit();
                        if ((size > 0)) {
                            saveMaxUsers(size);
                            this.context.sendBroadcast(new Intent("com.youni.muc.MUC_SIZE_LIMIT_CHANGE_ACTION"));
                        }
                    }
                }
            }
            return null;
        }
        
        // All four lists are present whenever a map is returned, possibly empty, and callers
        // depend on this when they call size() or iterate.
        HashMap<Integer, ArrayList<String>> status = new HashMap<Integer, ArrayList<String>>(3);
        status.put((STATUS_SUCCESS), successList);
        status.put((STATUS_VERSION_UNSUPPORTED), versionUnsupportedList);
        status.put((STATUS_NOT_MEMBER), notMemberList);
        status.put((STATUS_NOT_YOUNI), noYouniList);

        return status;
    }

    /**
     * Returns one of the shared constants, checked in the same order as queryMemberStatus, or null
     * when the query throws a w.
     */
    private static Integer checkMemberStatus(Connection connection, String roomJid, String memberName) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        try {
            org.jivesoftware.a.c.e.a_2 statusItem = muc.c(new StringBuilder(String.valueOf(memberName)).append("@im.example").toString());
            if (("1".equals(statusItem.g()))) {
                if (("0".equals(statusItem.i()))) {
                    return STATUS_NOT_YOUNI;
                } else if (("0".equals(statusItem.h()))) {
                    return STATUS_VERSION_UNSUPPORTED;
                }
                return STATUS_SUCCESS;
            }
            
            return STATUS_NOT_MEMBER;
        } catch (w e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Calls muc.b(userId) and then muc.a(), the same call createRoomInternal uses to abandon a
     * room, and then removes the room from roomStore.
     */
    protected final void destroyRoom(Connection connection, String roomJid) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        muc.b(userId);
        muc.a();
        roomStore.leaveRoom(roomJid);
    }

    /**
     * Same steps as destroyRoom, except that muc.b() replaces muc.a().
     */
    protected final void leaveRoom(Connection connection, String roomJid) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        muc.b(userId);
        muc.b();
        roomStore.leaveRoom(roomJid);
    }

    /**
     * Needs no instance state; returns true unless muc.d throws a w.
     */
    protected static boolean kickUser(Connection connection, String jid, String roomJid) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        try {
            muc.d(jid);
            return true;
        } catch (w e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When no URL is passed, the bitmap is uploaded under the id from MucHelper.getRoomId, and a
     * null upload result returns false before anything is sent. On success the cached room, if
     * there is one, is refetched and merged on this thread.
     */
    protected final boolean updateRoom(Connection connection, String roomJid, String subject, String imageUrl, String desc, boolean publicRoom, boolean needCheck, Bitmap image) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        String url = imageUrl;
        if (url == null && image != null) {
            String roomId = MucHelper.getRoomId(roomJid);
            url = AvatarSyncer.uploadGroupAvatar(context, image, roomId);
            if (url == null)
                return false;
        }
        
        try {
            muc.a(subject, url, desc, publicRoom, needCheck);
        } catch (w e) {
            e.printStackTrace();
            return false;
        }

        RoomItem room = RoomCache.getInstance().getRoom(roomJid);
        if (room != null) {
            refreshRoomInfo(connection, room);
        }
        
        return true;
    }

    /**
     * Passes an empty string as the second argument for memberName; returns true unless a w is
     * thrown.
     */
    protected static boolean clearMemberRole(Connection connection, String roomJid, String memberName) {
        org.jivesoftware.a.b.b_2 muc = new org.jivesoftware.a.b.b_2(connection, roomJid);
        try {
            muc.a(memberName, "");
            return true;
        } catch (w e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once for rooms already enabled in roomStore. The check and the set happen
     * together under lock, so only one of two concurrent calls starts a fetch. Nothing here clears
     * the flag, so later calls for the same room also return early.
     */
    public final void refreshRoom(final Connection connection, final String roomJid) {
        synchronized (lock) {
            boolean enabled = roomStore.isRoomEnabled(roomJid);
            if (enabled) {
                return;
            }
            
            roomStore.setRoomEnabled(roomJid, true);
        }
        
        new Thread() {
            public final void run() {
                // A room missing from RoomCache is not fetched, even though its flag has already
                // been set.
                RoomItem item = RoomCache.getInstance().getRoom(roomJid);
                if (item != null) {
                    refreshRoomInfo(connection, item);
                }
            }
        }.start();
    }

    /**
     * Merges the fetched values into the stored item through MucHelper.updateRoom; a failed fetch
     * changes nothing.
     */
    private void refreshRoomInfo(Connection connection, RoomItem item) {
        RoomItem fetched = fetchRoomItem(connection, item.roomJid);
        if (fetched != null) {
            MucHelper.updateRoom(context, fetched, item);
        }
    }

    /**
     * Makes the next getMaxUsers or syncRooms call reread the preference.
     */
    public static void clearCache() {
        mucConfig = null;
    }

    /**
     * Defaults to 10 when nothing is stored or the stored value has no limit part; for example,
     * "D|25" splits into two parts and returns 25.
     */
    public static int getMaxUsers() {
        int size = 10;
        if (mucConfig == null) {
            mucConfig = AppContext.getPreference("muc_date_config", "");
        }
        
        if (!mucConfig.equals("")) {
            String[] strings = mucConfig.split("\\|");
            if (strings.length > 1) {
                size = Integer.parseInt(strings[1]);
            }
        }
        
        return size;
    }

    /**
     * Values below 10 are raised to 10, so a limit of 5 stores "<date>|10". Memory and preference
     * are updated together, then YouniService.uiService is notified if it is set; a
     * RemoteException is only logged.
     */
    private static void saveMaxUsers(int size) {
        String date = TimeFormatter.formatDate(System.currentTimeMillis());
        if (size < 10) {
            size = 10;
        }
        
        mucConfig = date + '|' + size;
        AppContext.putPreference("muc_date_config", mucConfig);
        if (YouniService.uiService != null) {
            try {
                YouniService.uiService.onMucSizeLimitChanged();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cached rooms with status 0 are skipped. For other rooms, when roomStore.isClosed() holds,
     * the room is fetched, saved and enabled; a failed fetch leaves everything unchanged.
     */
    public final void syncRoomState(Connection conn, String roomJid) {
        RoomItem room = RoomCache.getInstance().getRoom(roomJid);
        if ((room == null) || room.status != 0) {
            boolean closed = roomStore.isClosed();
            if (closed) {
                RoomItem item = fetchRoomItem(conn, roomJid);
                if (item != null) {
                    MucHelper.saveRoom(this.context, item);
                    this.roomStore.setRoomEnabled(roomJid, true);
                }
            }
        }
    }
}
