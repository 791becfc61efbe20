/*
 * Wraps a wine information exchange request received as an XMessage and serializes it to JSON with
 * mt code 40 and the request's ticket. The title is always the wine exchange request string. The
 * friend name follows the same friendInfo override as the other request messages.
 */
package com.quararex.youni.friendrequest;

import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.findfriend.FriendRecommendMessage;
import com.quararex.youni.network.XMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红酒信息交换的请求的消息
 */
public final class WineExchangeRequestMessage extends FriendRecommendMessage implements FriendRequestMessage {

    static final String[] PROJECTION = new String[]{"contact_id", "phone_number", "display_name"};

    private String friendName3;
    private String friendSdid3;
    // 接收者显示标题
    private String title;
    private String content3;
    private String headUrl3;
    private String friendInfo;
    private String remark;
    private String ticket;
    private String validateStatus2;
    private String operationType;

    public WineExchangeRequestMessage(XMessage xmsg) {
        super(xmsg);

        friendName3 = xmsg.getValue("friendName");
        friendSdid3 = xmsg.getValue("friendSdid");
        content3 = xmsg.getValue("content");
        headUrl3 = xmsg.getValue("headUrl");
        friendInfo = xmsg.getValue("friendInfo");
        ticket = xmsg.getValue("ticket");
        validateStatus2 = xmsg.getValue("validateStatus");
        operationType = xmsg.getValue("operationType");
        // The last friendInfo entry with a non-empty "name" replaces friendName3. An entry lacking
        // "name" throws and ends the scan, keeping earlier results.
        if(!TextUtils.isEmpty(friendInfo)) {
            try {
                JSONArray array = new JSONArray(friendInfo);
                int count = array.length();
                for(int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.getString("name");
                    if(!TextUtils.isEmpty(name)) {
                        friendName3 = name;
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        // The title does not depend on the message and equals getDefaultTitle, which callers can
        // use without an instance.
        this.title = AppContext.getInstance().getString(R.string.wine_exchange_request_title);
    }

    @Override
    public final String getHeadUrl() {
        return headUrl3;
    }

    @Override
    public final String getText() {
        return title;
    }

    public static String getDefaultTitle() {
        return AppContext.getInstance().getString(R.string.wine_exchange_request_title);
    }

    @Override
    public final JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("mt", 40);

            // Unlike the other fields, the phone comes from the superclass getter rather than from
            // a value read in this constructor.
            json.put("pn", getFriendPhone());
            json.put("dn", friendName3);
            if(!TextUtils.isEmpty(content3)) {
                json.put("ct", content3);
            }
            if(!TextUtils.isEmpty(friendInfo)) {
                json.put("fi", friendInfo);
            }
            if(!TextUtils.isEmpty(friendSdid3)) {
                json.put("sd", friendSdid3);
            }
            json.put("hu", headUrl3);
            // st is always 0 for this message type.
            json.put("st", 0);
            if(!TextUtils.isEmpty(remark)) {
                json.put("mc", remark);
            }
            // The ticket is written under "tc" only when non-empty.
            if(!TextUtils.isEmpty(ticket)) {
                json.put("tc", ticket);
            }
        } catch(JSONException e) {
            // On a JSON error the keys already put are still returned.
            e.printStackTrace();
        }
        return json;
    }
}
