/*
 * Wraps a message recommending wine information exchange to a friend and serializes it to JSON
 * with mt code 50. The title is always the wine friend recommend string. Unlike the exchange
 * request, it writes no phone or ticket but carries the operation type under "ot".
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
 * 向好友推荐红酒信息交换
 */
public final class WineFriendRecommendMessage extends FriendRecommendMessage implements FriendRequestMessage {

    static final String[] PROJECTION = new String[]{"contact_id", "phone_number", "display_name"};

    private String friendName4;
    private String friendSdid4;
    // 接收者显示标题
    private String title;
    private String content4;
    private String headUrl4;
    private String friendInfo;
    private String remark;
    private String ticket;
    private String validateStatus3;
    private String operationType;

    public WineFriendRecommendMessage(XMessage xmsg) {
        super(xmsg);

        friendName4 = xmsg.getValue("friendName");
        friendSdid4 = xmsg.getValue("friendSdid");
        content4 = xmsg.getValue("content");
        headUrl4 = xmsg.getValue("headUrl");
        friendInfo = xmsg.getValue("friendInfo");
        ticket = xmsg.getValue("ticket");
        validateStatus3 = xmsg.getValue("validateStatus");
        operationType = xmsg.getValue("operationType");
        // The last friendInfo entry with a non-empty "name" replaces friendName4. An entry lacking
        // "name" throws and ends the scan, keeping any name taken before.
        if(!TextUtils.isEmpty(friendInfo)) {
            try {
                JSONArray array = new JSONArray(friendInfo);
                int count = array.length();
                for(int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.getString("name");
                    if(!TextUtils.isEmpty(name)) {
                        friendName4 = name;
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        // A fixed title, the same string getDefaultTitle returns.
        this.title = AppContext.getInstance().getString(R.string.wine_friend_recommend_title);
    }

    @Override
    public final String getHeadUrl() {
        return headUrl4;
    }

    @Override
    public final String getText() {
        return title;
    }

    public static String getDefaultTitle() {
        return AppContext.getInstance().getString(R.string.wine_friend_recommend_title);
    }

    @Override
    public final JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            // No "pn" key is written for this type, so readers must not expect a phone.
            json.put("mt", 50);

            json.put("dn", friendName4);
            if(!TextUtils.isEmpty(content4)) {
                json.put("ct", content4);
            }
            if(!TextUtils.isEmpty(friendInfo)) {
                json.put("fi", friendInfo);
            }
            if(!TextUtils.isEmpty(friendSdid4)) {
                json.put("sd", friendSdid4);
            }
            json.put("hu", headUrl4);
            json.put("st", 0);
            if(!TextUtils.isEmpty(remark)) {
                json.put("mc", remark);
            }
            // operationType comes from the message in the constructor and is written only when
            // non-empty.
            if(!TextUtils.isEmpty(operationType)) {
                json.put("ot", operationType);
            }
        } catch(JSONException e) {
            // On a JSON error the keys already put are still returned.
            e.printStackTrace();
        }
        return json;
    }

}
