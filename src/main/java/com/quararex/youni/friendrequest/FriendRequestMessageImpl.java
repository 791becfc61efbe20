/*
 * Builds a friend request from the key/value pairs of an XMessage, choosing a display name and,
 * for "user" requests, a title. The constructor reads every field once. toJson turns the recommend
 * type into a numeric "mt" code and copies the other fields under short keys. When validateStatus
 * is "1", toJson also decrypts the friend's phone and calls addFriendToContacts, so serializing
 * has a contacts side effect.
 */
package com.quararex.youni.friendrequest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contact.ContactBatchOperation;
import com.quararex.youni.modules.contact.ContactWriter;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.utils.CryptoUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐消息（各种逻辑）
 */
public final class FriendRequestMessageImpl extends FriendRecommendMessage implements FriendRequestMessage {

    static final String[] PROJECTION = new String[]{"contact_id", "phone_number", "display_name"};

    private String recommendType2;
    private String friendType2;
    private String friendPhone2;
    private String friendName2;
    private String friendSdid2;
    // 接收者显示标题
    private String title;
    private String content2;
    private String headUrl2;
    private String friendInfo;
    private String remark;
    /**
     1是自动同意
     */
    private String autoAgree;

    public FriendRequestMessageImpl(XMessage xmsg) {
        super(xmsg);

        recommendType2 = xmsg.getValue("recommendType");
        friendType2 = xmsg.getValue("friendType");
        friendPhone2 = xmsg.getValue("friendPhone");
        friendName2 = xmsg.getValue("friendName");
        friendSdid2 = xmsg.getValue("friendSdid");
        content2 = xmsg.getValue("content");
        headUrl2 = xmsg.getValue("headUrl");
        autoAgree = xmsg.getValue("validateStatus");

        friendInfo = xmsg.getValue("friendInfo");
        // friendInfo is a JSON array of objects, and the last entry with a non-empty "name" wins.
        // An entry without "name" makes getString throw, which ends the loop but keeps any name
        // already taken.
        if(!TextUtils.isEmpty(friendInfo)) {
            try {
                JSONArray array = new JSONArray(friendInfo);
                int count = array.length();
                for(int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.getString("name");
                    if(!TextUtils.isEmpty(name)) {
                        friendName2 = name;
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        // title is set only for "user" requests, so getText returns null for every other recommend
        // type.
        if("user".equals(recommendType2)) {
            // autoAgree is the message's validateStatus; when it is not "1", user requests get the
            // plain title.
            if(!TextUtils.isEmpty(autoAgree) && "1".equals(autoAgree)) {
                this.title = AppContext.getInstance().getString(R.string.user_request_auto_agree, friendName2);
                // The auto-agree text also becomes the content, so toJson stores it under "ct".
                content2 = this.title;
            } else {
                this.title = AppContext.getInstance().getString(R.string.user_request_title);
            }
        }

    }

    @Override
    public final String getFriendPhone() {
        return friendPhone2;
    }

    @Override
    public final String getHeadUrl() {
        return headUrl2;
    }

    @Override
    public final String getText() {
        return title;
    }

    @Override
    public final JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            // Recommend types user, server, feedback and refuse map to fixed mt codes; any other
            // value, including null, leaves "mt" out.
            if("user".equals(recommendType2)) {
                json.put("mt", 10);
            } else if("server".equals(recommendType2)) {
                json.put("mt", 20);
            } else if("feedback".equals(recommendType2)) {
                json.put("mt", 30);
            } else if("feedback".equals(recommendType2)) {
                json.put("mt", 40);
            }else if("refuse".equals(recommendType2)) {
                json.put("mt", 50);
            }

            if(!TextUtils.isEmpty(friendType2)) {
                json.put("ft", friendType2);
            }
            json.put("pn", friendPhone2);
            json.put("dn", friendName2);
            if(!TextUtils.isEmpty(content2)) {
                json.put("ct", content2);
            }
            if(!TextUtils.isEmpty(friendInfo)) {
                json.put("fi", friendInfo);
            }
            if(!TextUtils.isEmpty(friendSdid2)) {
                json.put("sd", friendSdid2);
            }
            json.put("hu", headUrl2);
            // st starts at 0 and is replaced by 300 below when the request was auto-agreed.
            json.put("st", 0);
            if(!TextUtils.isEmpty(remark)) {
                json.put("mc", remark);
            }
            if(!TextUtils.isEmpty(autoAgree) && "1".equals(autoAgree)) {
                json.put("st", 300);
                json.put("vs", "1");
                String phoneNumber = null;
                try {
                    // The phone is turned into bytes with CryptoUtils.toBytes and decrypted with
                    // the AppInfo.getAppLabel value as key. A null result or an IOException leaves
                    // phoneNumber null, and no contact is added.
                    byte[] plain = CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils.toBytes(friendPhone2));
                    phoneNumber = (plain == null) ? null : new String(plain);
                } catch(IOException e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(phoneNumber)) {
                    // Runs on every toJson call, but addFriendToContacts adds nothing when a
                    // matching number is already stored.
                    addFriendToContacts(AppContext.getInstance(), phoneNumber, friendName2);
                }
            }
        } catch(JSONException e) {
            // A JSON error stops filling the object; the keys put so far are still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 添加朋友到手机联系人中
     *
     * @param context 域
     * @param number  号码
     * @param name    昵称
     */
    public static void addFriendToContacts(Context context, String number, String name) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            StringBuilder selection = new StringBuilder();
            // Selects phone data rows whose number matches under PHONE_NUMBERS_EQUAL; the number
            // is bound as a selection argument rather than pasted into the SQL.
            selection.append(Data.MIMETYPE).append("='").append(Phone.CONTENT_ITEM_TYPE).append("'");
            selection.append(" AND ").append("PHONE_NUMBERS_EQUAL(").append(Data.DATA1).append(",?)");
            cursor = resolver.query(Data.CONTENT_URI, new String[]{Data._ID}, selection.toString(), new String[]{number}, null);
            // A null cursor counts as no match, so a contact is written when the provider returns
            // nothing.
            if(cursor == null || cursor.getCount() <= 0) {

                ContactBatchOperation batchOperation = new ContactBatchOperation(resolver);
                final ContactWriter msgData = ContactWriter.create(context, batchOperation);

                msgData.setDisplayName(name);
                msgData.addPhone(number, Phone.TYPE_MOBILE);

                try {
                    // The display name and mobile number set above are written by this execute
                    // call; a failure is logged and not reported to the caller.
                    batchOperation.execute();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {
            // Query and write errors are only logged, so the caller cannot tell whether a contact
            // was added.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including when the query succeeded but the
            // insert failed.
            if(cursor != null) {
                cursor.close();
            }
        }
    }

}
