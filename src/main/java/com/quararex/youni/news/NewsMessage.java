/*
 * Models one news item in a robot channel conversation as a ChatItem, built from an incoming
 * XMessage, from a JSON string, or from the JSON stored in the subject of a message loaded by
 * thread id. toJson writes the fields under fixed keys, and the private fillFromJson reads the
 * same keys back, so the stored form round-trips. Only the two constructors that take a Context
 * keep it, and getDisplayText depends on that Context. putValues stamps the row with the robot
 * address "nrobot_" plus channelId and the youni_news protocol, which links the message to its
 * channel thread.
 */
package com.quararex.youni.news;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.XMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no view of its own: renderView returns null and fromJson leaves the object unchanged, so
 * JSON is read only through the String and thread-id constructors.
 */
public final class NewsMessage implements ChatItem {

    /**
     * Set only by the two Context constructors; the String constructor leaves it null, so
     * getDisplayText needs an instance built with a Context.
     */
    private Context context;

    private String code;

    private String messageId;

    private String subject;

    private String content;

    private long sendTime;

    private long showTime;

    private long expireTime;

    /**
     * Receive time in milliseconds. The XMessage constructor takes the current clock, and the
     * thread-id constructor takes the stored message date, which fillFromJson then keeps.
     */
    public long recvDate;

    public String channelId;
    public String channelCode;
    public String channelName;
    public String enclosureUrl;
    public String packageUrl;
    public String enclosureType;
    public String pubDate;
    public String title;
    public String description;
    public int apt;
    public int dtype;
    public String taskId;

    public int input = 0;
    /**
     * True only after the String constructor parsed its argument without a JSONException; the
     * other constructors leave it false.
     */
    public boolean parsedFromJson = false;

    @Override
    public final String getText() {
        // Brackets the title ahead of the description, e.g. title "Rain" and description "Bring
        // umbrella" give "[Rain]Bring umbrella"; a null title shows as "null".
        return "[" + title + "]" + description;
    }

    /**
     * Builds title(tip[channelName]) with the tip text taken from R.string.news_tip_view_by_youni;
     * String.valueOf turns a null title into "null".
     */
    public final String getDisplayText() {
        StringBuilder sb = new StringBuilder(String.valueOf(title));
        sb.append("(").append(context.getString(R.string.news_tip_view_by_youni)).append("[")
                .append(channelName).append("])");
        return sb.toString();
    }

    /**
     * Same layout as getDisplayText but for any text and channel name, so callers without a
     * NewsMessage can build a matching string.
     */
    public static final String buildDisplayText(Context context, String text, String channelName) {
        StringBuilder sb = new StringBuilder(String.valueOf(text));
        sb.append("(").append(context.getString(R.string.news_tip_view_by_youni)).append("[")
                .append(channelName).append("])");
        return sb.toString();
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The mt value is written but never read back by fillFromJson.
            json.put("mt", 10);
            json.put("code", code);
            json.put("id", messageId);
            json.put("subject", subject);
            json.put("content", content);
            json.put("sendTime", sendTime);
            json.put("showTime", showTime);
            json.put("expireTime", expireTime);
            json.put("channelId", channelId);
            json.put("channelName", channelName);
            json.put("channelCode", channelCode);
            json.put("enclosureUrl", enclosureUrl);
            json.put("enclosureType", enclosureType);
            json.put("pubDate", pubDate);
            json.put("title", title);
            json.put("description", description);
            json.put("packageUrl", packageUrl);
            json.put("apt", apt);
            json.put("dtype", dtype);
            json.put("taskId", taskId);
            json.put("recv_date", recvDate);

            json.put("input", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final void fromJson(JSONObject json) {
        // do Nothing
    }

    private void fillFromJson(JSONObject json) {
        // optString and optLong return an empty string and 0 for missing keys, so a partial JSON
        // object still yields an instance with defaults instead of failing.
        code = json.optString("code");
        messageId = json.optString("id");
        subject = json.optString("subject");
        content = json.optString("content");
        sendTime = json.optLong("sendTime");
        showTime = json.optLong("showTime");
        expireTime = json.optLong("expireTime");

        channelId = json.optString("channelId");
        channelCode = json.optString("channelCode");
        channelName = json.optString("channelName");
        enclosureUrl = json.optString("enclosureUrl");
        packageUrl = json.optString("packageUrl");
        enclosureType = json.optString("enclosureType");
        pubDate = json.optString("pubDate");
        title = json.optString("title");
        description = json.optString("description");
        apt = json.optInt("apt");
        dtype = json.optInt("dtype");
        taskId = json.optString("taskId");
        // Keeps a date set before parsing; the JSON is only read when none was set. The key read
        // here is the "recv_date" key written by toJson.
        if (this.recvDate == 0) {
            this.recvDate = json.optLong("recv_date");
        }

        input = json.optInt("input");
    }

    public NewsMessage(String json) {
        try {
            // A malformed string is only logged; the instance keeps its default field values and
            // parsedFromJson stays false.
            fillFromJson(new JSONObject(json));
            parsedFromJson = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public NewsMessage(Context context, long threadId) {
        super();

        this.context = context;
        // The JSON comes from the subject of the message loaded for the thread id. recvDate is set
        // from the stored date before parsing, so the guard in fillFromJson keeps it instead of
        // the JSON copy.
        MessageObject msgObject = MessageSender.getInstance().loadCleanMessage("" + threadId);
        String jsonString = msgObject.getSubject();
        recvDate = msgObject.getDate();
        try {
            fillFromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public NewsMessage(Context context, XMessage message) {
        super();

        this.context = context;
        code = message.getValue("code");
        messageId = message.getValue("id");
        subject = message.getSubject();
        content = message.getBody();
        recvDate = System.currentTimeMillis();

        // Times arrive as decimal strings. An empty or null value becomes 0, while a non-numeric
        // one throws NumberFormatException out of the constructor.
        String sendTime_String = message.getSendTime();
        if (!TextUtils.isEmpty(sendTime_String)) {
            sendTime = Long.parseLong(sendTime_String);
        } else {
            sendTime = 0;
        }

        String showTime_String = message.getShowTime();
        if (!TextUtils.isEmpty(showTime_String)) {
            showTime = Long.parseLong(showTime_String);
        } else {
            showTime = 0;
        }
        String expire_String = message.getExpireTime();
        if (!TextUtils.isEmpty(expire_String)) {
            expireTime = Long.parseLong(expire_String);
        } else {
            expireTime = 0;
        }
        channelId = message.getValue("channelId");
        channelCode = message.getValue("channelCode");
        channelName = message.getValue("channelName");
        title = message.getValue("title");
        description = message.getValue("description");
        enclosureUrl = message.getValue("enclosureUrl");
        enclosureType = message.getValue("enclosureType");
        pubDate = message.getValue("pubDate");
        packageUrl = message.getValue("packageUrl");
        // apt, dtype and input have no empty check, so each must be present as an integer string
        // or Integer.parseInt throws.
        apt = Integer.parseInt(message.getValue("apt"));
        dtype = Integer.parseInt(message.getValue("dtype"));
        taskId = message.getValue("taskId");

        input = Integer.parseInt(message.getValue("input"));
    }

    public final String getRobotAddress() {
        // Uses the same prefix as NewsUtils.toRobotAddress, e.g. channelId "42" gives "nrobot_42",
        // which NewsUtils.isRobotAddress recognizes.
        return "nrobot_" + channelId;
    }

    @Override
    public final View renderView(MessageListItem container, MessageItem msgItem,	AvatarLoader cp) {
        return null;
    }

    @Override
    public final boolean isSendable() {
        return true;
    }

    @Override
    public final void putValues(ContentValues sv) {
        // NewsMessages.deleteNewsSms matches rows on these same address and protocol values.
        sv.put("address", getRobotAddress());
        sv.put("protocol", "youni_news");
        sv.put("service_center", "youni_news");
    }
}
