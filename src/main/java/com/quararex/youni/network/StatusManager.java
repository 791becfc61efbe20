package com.quararex.youni.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;

import com.quararex.youni.AppContext;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.WebSyncManager;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.packet.UserListIQ;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;

public final class StatusManager {
    private Context context;
    private NetworkManager listener;
    private long lastSyncTime = 0;
    private ConcurrentHashMap<String, UserStatusInfo> statusMap = new ConcurrentHashMap<String, UserStatusInfo>();
    private ArrayList<String> contactJids = new ArrayList<String>();
    private boolean selfOnline = false;
    private boolean syncing;
    private Object syncLock = new Object();
    private static String lastSelfOnlineDate = null;

    private ConcurrentHashMap<String, Long> roomSyncTimes = new ConcurrentHashMap<String, Long>();
    private ConcurrentHashMap<String, StatusRequest> pendingRooms = new ConcurrentHashMap<String, StatusRequest>();

    static final class StatusRequest {
        ArrayList<String> members;
        String roomJid;

        StatusRequest(final ArrayList<String> members) {
            this.members = members;
        }
    }

    public StatusManager(final Context context, final NetworkManager listener) {
        this.context = context;
        this.listener = listener;
    }

    public final void onConnected(final Connection connection) {
        loadContactJids();
        if (AccountUtils.isTopActivity(this.context, YouniActivity.class.getName())) {
            syncContacts(connection, true);
        }
    }

    public static boolean isWebOnline(int status) {
        return (status & 2) == 2;
    }

    public final UserStatusInfo getStatus(String number) {
        // 小秘书
        if (SmsHelper.isRobotAddress(number)) {
            if (number.startsWith("krobot_001")) {
                return UserStatusInfo.DEFAULT_STATUS; // 强制认为小秘书始终在线
            }
            return null;
        }

        // 沃信小助手
        if ("5208890".equals(number)) {
            return UserStatusInfo.DEFAULT_STATUS; // 强制认为始终在线
        }

        number = AccountUtils.stripCountryCode(number);
        if (number != null) {
            if (statusMap.containsKey(number)) return statusMap.get(number);
        }

        return null;
    }

    public final UserStatusInfo queryStatus(final Connection connection, String number) {
        // 小秘书
        if (SmsHelper.isRobotAddress(number)) {
            if (number.startsWith("krobot_001")) {
                return UserStatusInfo.DEFAULT_STATUS; // 强制认为小秘书始终在线
            }
            return null;
        }

        number = AccountUtils.stripCountryCode(number);
        if (number != null) {
            UserListIQ iq = new UserListIQ();
            iq.setJid(number + "@mim.example");
            if (connection.j()) {
                org.jivesoftware.smack.k collector = connection.a(new org.jivesoftware.smack.b.f(iq.g()));
                try {
                    connection.a(iq);
                    org.jivesoftware.smack.c.f response = collector.a(5000L);
                    if (response != null && (response.j() == null)) {
                        return applyStatusResult((UserListIQ) response, number);
                    }
                } catch (Exception e) {
                } finally {
                    collector.a();
                }

                return getStatus(number);
            }
        }

        return null;
    }

    public final void syncContacts(final Connection connection, boolean ignoreInterval) {
        synchronized (syncLock) {
            if (syncing) return;

            if (!ignoreInterval && (System.currentTimeMillis() - lastSyncTime < 60000)) return;

            Object m = context.getSystemService("power");
            if (((m != null) && !((PowerManager) m).isScreenOn())) {
                return;
            }
            syncing = true;
        }

        new Thread() {
            @Override
            public final void run() {
                try {
                    final String selfNumber = AccountUtils.getSelfPhoneNumber();
                    final ArrayList<String> contacts;
                    synchronized (StatusManager.this) {
                        ArrayList<String> loaded = loadContactJids();
                        if (loaded != null && !loaded.contains(selfNumber))
                            loaded.add(selfNumber);
                        contacts = loaded == null ? null : new ArrayList<String>(loaded);
                    }
                    
                    if ((contacts != null) && (contacts.size() != 0)) {
                        UserListIQ iq = new UserListIQ();
                        if ("ss4".equals(connection.b)) {
                            iq.setType("sd:iccs:u:ss4");
                        } else {
                            iq.setType("sd:iccs:u:ss3");
                            for (String contact : contacts) {
                                iq.addItem(new UserListIQ.Item(contact + "@mim.example"));
                            }
                        }
                        if (connection.j()) {
                            connection.a(iq);
                        }
                    }
                } finally {
                    synchronized (syncLock) {
                        syncing = false;
                        lastSyncTime = System.currentTimeMillis();
                    }
                }
            }
        }.start();
    }

    public final void fetchRoomStatus(final Connection connection, final String roomJid, boolean ignoreInterval) {
        if (!ignoreInterval) {
            Long sync = roomSyncTimes.get(roomJid);
            if (sync != null && (System.currentTimeMillis() - sync.longValue()) < 60000)
                return;
        }

        Object m = context.getSystemService("power");
        if (((m != null) && !((PowerManager) m).isScreenOn())) {
            return;
        }

        new Thread() {
            @Override
            public final void run() {
                final ArrayList<String> members = loadRoomMembers(roomJid);
                if (members != null) {
                    UserListIQ iq = new UserListIQ();
                    iq.setType("sd:iccs:u:ss3");
                    for (String number : members) {
                        iq.addItem(new UserListIQ.Item(number + "@mim.example"));
                    }
                    if (connection.j()) {
                        StatusRequest req = new StatusRequest(members);
                        req.roomJid = roomJid;
                        pendingRooms.put(iq.g(), req);
                        connection.a(iq);
                    }
                    roomSyncTimes.put(roomJid, System.currentTimeMillis());
                }
            }
        }.start();
    }

    public final void onStatusPacket(final UserListIQ iq) {
        if (iq.isSubscriptionType()) {
            String id = iq.g();
            if (this.pendingRooms.containsKey(id)) {
                StatusRequest req = pendingRooms.get(id);
                if (req != null && req.members != null) {
                    HashMap<String, UserStatusInfo> map = parseStatusPacket(iq);
                    if (!map.isEmpty()) {
                        boolean statusChanged = false;
                        synchronized (this) {
                            for (String number : req.members) {
                                UserStatusInfo stat = map.get(number);
                                if (stat == null) stat = new UserStatusInfo(0);
                                UserStatusInfo old = this.statusMap.get(number);
                                final int oldStatus = old == null ? 0 : old.status;
                                this.statusMap.put(number, stat);
                                if (!statusChanged) {
                                    statusChanged = (oldStatus != stat.status);
                                }
                            }
                        }
                        if (statusChanged) {
                            Intent intent = new Intent("com.quararex.youni.ACTION_STATUS_MULTI_LOADED");
                            if (req.roomJid != null) intent.putExtra("room_jid", req.roomJid);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                        }
                    }
                }

                pendingRooms.remove(id);
            } else {
                applyBatchStatus(iq);
            }
        } else {
            applyStatusResult(iq, null);
        }
    }

    private UserStatusInfo applyStatusResult(UserListIQ iq, String number) {
        HashMap<String, UserStatusInfo> map = parseStatusPacket(iq);
        if ((number != null) && (map.containsKey(number))) {
            UserStatusInfo info = map.get(number);
            if ((!this.statusMap.containsKey(number)) || (this.statusMap.get(number).status != info.status)) {
                saveStatusToDb(number, info.status);
            }
            this.statusMap.put(number, info);
            Intent intent = new Intent("com.quararex.youni.ACTION_STATUS_RESULT");
            intent.putExtra("number", number);
            intent.putExtra("status", info.status);
            intent.putExtra("resource", info.text);
            intent.putExtra("vcode", info.type);
            context.sendBroadcast(intent);

            String selfNumber = AccountUtils.getSelfPhoneNumber();
            if (selfNumber.equals(number)) {
                updateSelfStatus(selfNumber, info.status, false);
            }

            return info;
        } else {
            for (Map.Entry<String, UserStatusInfo> e : map.entrySet()) {
                UserStatusInfo info = e.getValue();
                UserStatusInfo oldInfo = this.statusMap.get(e.getKey());

                if ((oldInfo == null) || (oldInfo.status != info.status)) {
                    saveStatusToDb(e.getKey(), info.status);
                }
                this.statusMap.put(e.getKey(), info);
                Intent intent = new Intent("com.quararex.youni.ACTION_STATUS_RESULT");
                intent.putExtra("number", e.getKey());
                intent.putExtra("status", info.status);
                intent.putExtra("resource", info.text);
                intent.putExtra("vcode", info.type);
                context.sendBroadcast(intent);

                String selfNumber = AccountUtils.getSelfPhoneNumber();
                if (selfNumber.equals(e.getKey())) {
                    updateSelfStatus(selfNumber, info.status, false);
                }
                return info;
            }

            return null;
        }
    }

    private void applyBatchStatus(UserListIQ iq) {
        HashMap<String, UserStatusInfo> m = parseStatusPacket(iq);
        if (!m.isEmpty()) {
            int status, newStatus;
            SparseArray<StringBuilder> list = new SparseArray<StringBuilder>(4);

            synchronized (this) {
                for (String number : contactJids) {
                    UserStatusInfo oldInfo = statusMap.get(number);
                    status = (oldInfo == null ? 0 : oldInfo.status);

                    UserStatusInfo newInfo = m.get(number);
                    if (newInfo == null) newInfo = new UserStatusInfo(0);
                    this.statusMap.put(number, newInfo);

                    newStatus = newInfo.status;
                    if (status != newStatus) {
                        if (list.indexOfKey(newStatus) >= 0) {
                            list.get(newStatus).append(',').append(DatabaseUtils.sqlEscapeString(number));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(DatabaseUtils.sqlEscapeString(number));
                            list.put(newStatus, sb);
                        }
                    }
                }
            }

            ContentValues values;
            StringBuilder sb;
            ContentResolver resolver = context.getContentResolver();
            for (int i = 0, size = list.size(); i < size; i++) {
                status = list.keyAt(i);
                sb = list.get(status);
                if (sb != null && sb.length() != 0) {
                    values = new ContentValues();
                    values.put("expand_data1", status);
                    resolver.update(YouniContracts.ContactsTable.contactsUri,
                            values,
                            "expand_data3 IN (" + sb.toString() + ") OR "
                                    + "phone_number IN (" + sb.toString() + ")",
                            null);
                }
            }

            Intent intent = new Intent("com.quararex.youni.ACTION_STATUS_LOADED");
            intent.setPackage(this.context.getPackageName());
            context.sendBroadcast(intent);

            String selfNumber = AccountUtils.getSelfPhoneNumber();
            UserStatusInfo info = getStatus(selfNumber);
            int selfStatus = info == null ? 0 : info.status;
            updateSelfStatus(selfNumber, selfStatus, false);
        }
    }

    private static HashMap<String, UserStatusInfo> parseStatusPacket(UserListIQ iq) {
        HashMap<String, UserStatusInfo> map = new HashMap<String, UserStatusInfo>();

        Iterator<UserListIQ.Item> items = iq.getItems();
        String number, status, selfNumber = AccountUtils.getSelfPhoneNumber();
        while (items.hasNext()) {
            UserListIQ.Item item = items.next();
            number = org.jivesoftware.smack.f.g.a(item.getJid());

            status = org.jivesoftware.smack.f.g.c(item.getJid());

            if (number.startsWith("krobot")) {
                if (map.containsKey(number)) {
                    map.get(number).status = 1;
                } else {
                    map.put(number, new UserStatusInfo(1));
                }
                continue;
            }

            UserStatusInfo info = null;
            if (map.containsKey(number)) {
                info = map.get(number);
                if ("1".equals(item.getCode())) {
                    if ("web".equals(status)) {
                        info.status |= 2;
                    } else {
                        info.status |= 1;
                        info.text = status;
                        if (item.getVcode() != null) {
                            try {
                                info.type = Integer.parseInt(item.getVcode());
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
            } else {
                info = new UserStatusInfo();
                if ("1".equals(item.getCode())) {
                    if ("web".equals(status)) {
                        info.status = 2;
                    } else {
                        info.status = 1;
                        info.text = status;
                        if (item.getVcode() != null) {
                            try {
                                info.type = Integer.parseInt(item.getVcode());
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                } else {
                    info.status = 0;
                }
                map.put(number, info);
            }

            if ((info != null) && (!"web".equalsIgnoreCase(status)) && (!TextUtils.isEmpty(item.getVcode()))) {
                try {
                    info.type = Integer.parseInt(item.getVcode());
                    info.text = status;
                } catch (NumberFormatException e) {
                }
            }

            // statistics
            if (number.equals(selfNumber) && !"web".equals(status)) {
                String last = item.getLast();
                if (last != null) {
                    long time = 0;
                    try {
                        time = Long.parseLong(last);
                    } catch (NumberFormatException e) {
                    }
                    if (time > 0) {
                        Time lastTime = new Time();
                        lastTime.set(time);

                        String dateStr = lastTime.format("%Y%m%d");
                        if (!dateStr.equals(lastSelfOnlineDate)) {
                            lastSelfOnlineDate = dateStr;

                            String key = "self_online_date_"
                                    + lastTime.format("%Y-%m");
                            String oldValue = AppContext.getPreference(key, "");
                            if (!oldValue.contains("," + lastTime.monthDay)) {
                                AppContext.putPreference(key, oldValue + "," + lastTime.monthDay);
                            }
                        }
                    }
                }
            }
            // ~ statistics
        }

        return map;
    }

    private ArrayList<String> loadContactJids() {
        Cursor cursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
                new String[] {
                        "phone_number", "expand_data1", "expand_data3",
                },
                "contact_type=1", null, null);
        if (cursor != null) {
            synchronized (this) {
                this.contactJids.clear();
                String number = null, selfNumber;
                try {
                    while (cursor.moveToNext()) {
                        number = cursor.getString(2);
                        if (TextUtils.isEmpty(number)) {
                            number = cursor.getString(0);
                        }
                        if (number.startsWith("krobot")) {
                            if (cursor.getInt(1) == 0) saveStatusToDb(number, 1); // 强制认为小秘书始终在线
                            updateStatus(number, 1);
                        } else {
                            number = AccountUtils.stripCountryCode(number);
                            updateStatus(number, cursor.getInt(1));
                            contactJids.add(number);
                        }
                    }
                } finally {
                    cursor.close();
                }

                selfNumber = AccountUtils.getSelfPhoneNumber();
                if (!statusMap.containsKey(selfNumber)) {
                    updateStatus(selfNumber, 1);
                }
                return contactJids;
            }
        }

        return null;
    }

    private void updateStatus(String number, int status) {
        if (statusMap.containsKey(number)) {
            statusMap.get(number).status = status;
        } else {
            UserStatusInfo info = new UserStatusInfo();
            info.status = status;
            statusMap.put(number, info);
        }
    }

    public final void onPresenceChanged(String jid, org.jivesoftware.smack.c.h presence) {
        if (presence.b() == org.jivesoftware.smack.c.h.b_2.available) {
            updateSelfStatus(jid, 2, true);
        } else if (presence.b() == org.jivesoftware.smack.c.h.b_2.unavailable) {
            updateSelfStatus(jid, 1, true);
        }
    }

    private void updateSelfStatus(String jid, int status, boolean notify) {
        updateStatus(jid, status);

        boolean isOnline = isWebOnline(status);
        if (!selfOnline && isOnline) {
            if (notify) {
                WebSyncManager.showLoginNotification(context, true);
                QidianTaskHelper.dispatchTask(context, "4", false);
            } else {
                WebSyncManager.showLoginNotification(context, false);
            }
        } else if (selfOnline && !isOnline) {
            WebSyncManager.syncInBackground(context, null);
        }

        if (!isOnline) {
            WebSyncManager.cancelLoginNotification(context);
        }
        selfOnline = isOnline;

        Intent intent = new Intent("com.quararex.youni.Action_self_status_change");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    private void saveStatusToDb(String number, int status) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("expand_data1", status);
        String sid = PhoneNumberUtils2.toSid(number);
        resolver.update(YouniContracts.ContactsTable.contactsUri,
                values,
                "sid=" + DatabaseUtils.sqlEscapeString(String.valueOf(sid)),
                null);
    }

    public final void reset() {
        selfOnline = false;
        statusMap.clear();

        WebSyncManager.cancelLoginNotification(context);
        roomSyncTimes.clear();
        pendingRooms.clear();
    }

    private ArrayList<String> loadRoomMembers(String jid) {
        RoomItem room = RoomCache.getInstance().getRoom(jid);
        if (room == null || room.status != 0)
            return null;

        String[] arr = room.getOccupantList();
        if (arr != null && arr.length != 0) {
            // build number list
            boolean buf = false;
            StringBuilder sb = new StringBuilder();
            for (String number : arr) {
                if (AccountUtils.isSelfNumber(number))
                    continue;

                if (buf) {
                    sb.append(',');
                } else {
                    buf = true;
                }
                sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
            }

            if (buf) {
                String where = "phone_number in (" + sb.toString() + ")" + " and "
                        + "contact_type = 2";
                Cursor c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
                        new String[] {
                            "phone_number",
                        }, where, null, null);
                if (c != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    try {
                        while (c.moveToNext()) {
                            list.add(c.getString(0));
                        }
                    } finally {
                        c.close();
                    }

                    if (list.size() != 0)
                        return list;
                }
            }
        }

        return null;
    }

}
