/*
 * Holds one reward: sender, order id, room, optional type, a recipient list with phone, amount and
 * success for each, and optional gift details. An instance is built by RewardHelper, or left empty
 * and filled by fromJson or parseXml. It is written three ways: Java serialization for intents,
 * JSON for stored extensions, and XML for the pay element. JSON keeps every recipient and the
 * sender and room. XML writes only successful recipients, has no sender or room, and parseXml
 * marks every recipient it reads as successful. Both formats carry the gift block only when giftId
 * is above zero.
 */
package com.quararex.qp.modules.reward;

import android.text.TextUtils;

import com.quararex.qp.modules.sendmoney.GiftInfo;
import com.quararex.youni.utils.AccountUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 红包消息
 */
public final class RewardMessage implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances passed through intents readable.
     * Changing it makes existing serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -3779555445063711717L;

    /**
     * 发红包的人
     */
    String sender;

    /**
     * 订单号
     */
    String orderId;

    /**
     * 红包群
     */
    public String roomJid;

    /**
     * type is written to JSON and XML only when it is non-null. fromJson sets it to an empty
     * string when the key is missing, so after a JSON round trip an empty type attribute is
     * written.
     */
    String type;

    int status;

    /**
     * 红包接收者信息
     */
    public ArrayList<RewardRecipient> recipients;

    /**
     * A giftId above zero is the only signal that this reward is a gift. Both toJson and toXml
     * test it to decide whether to write the gift block.
     */
    long giftId;
    int giftCount;
    String giftPrice;
    GiftInfo gift;

    /**
     * Leaves recipients null, so fromJson or parseXml must run before containsPhone, toJson or
     * toXml is called.
     */
    public RewardMessage() {}

    /**
     * The sender is always the local phone number. recipients must be non-null, which RewardHelper
     * checks before calling this.
     */
    RewardMessage(String orderId, String roomJid, String[] recipients, String[] failedRecipients, String amount) {
        this.sender = AccountUtils.getSelfPhoneNumber();
        this.orderId = orderId;
        this.roomJid = roomJid;
        addRecipients(recipients, failedRecipients, amount);
    }

    /**
     * Successful recipients come first, then failed ones, and all of them share the same amount.
     */
    private void addRecipients(String[] recipients, String[] failedRecipients, String amount) {
        this.recipients = new ArrayList<RewardRecipient>();
        for (String recipient : recipients) {
            RewardRecipient rpdRecipient = new RewardRecipient(recipient, amount, true);
            this.recipients.add(rpdRecipient);
        }
        if (failedRecipients != null) {
            for (String recipient : failedRecipients) {
                RewardRecipient rpdRecipient = new RewardRecipient(recipient, amount, false);
                this.recipients.add(rpdRecipient);
            }
        }
    }

    /**
     * phone and recipients must be non-null. The success flag is not checked.
     */
    public final boolean containsPhone(String phone) {
        boolean result = false;
        for (RewardRecipient recipient : recipients) {
            if (phone.equals(recipient.phone)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Nested and Serializable because the whole recipient list is serialized along with the
     * message.
     */
    public static final class RewardRecipient implements
            Serializable {

        private static final long serialVersionUID = 7171423726740572336L;

        /**
         * 电话号码
         */
        public String phone;

        /**
         * 金额
         */
        public String amount;

        /**
         * 是否发送成功
         */
        public boolean success;

        /**
         * Used by parseXml, which fills the fields tag by tag.
         */
        RewardRecipient() {}

        RewardRecipient(String phone, String amount, boolean success) {
            this.phone = phone;
            this.amount = amount;
            this.success = success;
        }
    }

    /**
     * Produces
     * {"sender","roomJid","orderId","type"?,"recipients":[{"phone","amount","success"}],"gift"?:{"giftId","giftCount","giftPrice"}}.
     * org.json drops a key whose value is null, so a null sender, room or order id is simply
     * missing from the output.
     */
    public final String toJson() {
        JSONArray recipientArray = new JSONArray();
        for (RewardRecipient recipient : recipients) {
            JSONObject recipientObject = new JSONObject();
            try {
                recipientObject.put("phone", recipient.phone);
                recipientObject.put("amount", recipient.amount);
                recipientObject.put("success", recipient.success);
                recipientArray.put(recipientObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject giftObject = null;
        // A gift id of zero or less means no gift object is written.
        if (this.giftId > 0) {
            giftObject = new JSONObject();
            try {
                giftObject.put("giftId", giftId);
                giftObject.put("giftCount", giftCount);
                giftObject.put("giftPrice", giftPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("sender", sender);
            object.put("roomJid", roomJid);
            object.put("orderId", orderId);
            if (this.type != null) {
                object.put("type", type);
            }
            object.put("recipients", recipientArray);
            if (giftObject != null) {
                object.put("gift", giftObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Missing string keys become empty strings through optString. The recipient list is always
     * replaced. If "recipients" is missing, getJSONArray throws, the exception is logged and the
     * list stays empty.
     */
    public final void fromJson(JSONObject object) {

        sender = object.optString("sender");
        orderId = object.optString("orderId");
        roomJid = object.optString("roomJid");
        type = object.optString("type");

        try {
            recipients = new ArrayList<RewardRecipient>();
            JSONArray recipientArray = object.getJSONArray("recipients");
            if (recipientArray != null) {
                int length = recipientArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject recipientObject = recipientArray.getJSONObject(i);
                    String phone = recipientObject.optString("phone");
                    String amount = recipientObject.optString("amount");
                    // A missing success key reads as false.
                    boolean success = recipientObject.optBoolean("success");
                    RewardRecipient recipient = new RewardRecipient(phone, amount, success);
                    recipients.add(recipient);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A plain reward has no "gift", so getJSONObject throws here and the exception is
            // logged. The gift fields then keep their earlier values, which are zero or null on a
            // new instance.
            JSONObject giftObject = object.getJSONObject("gift");
            if (giftObject != null) {
                giftId = giftObject.optLong("giftId");
                giftCount = giftObject.optInt("giftCount");
                giftPrice = giftObject.optString("giftPrice");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转义XML特殊字符，null保持不变
     */
    private static String escape(String value) {
        // htmlEncode escapes characters such as &, < and quotes, so values cannot break the XML
        // attributes or elements built by toXml.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * For example, orderId "A1" with one successful recipient ("p1", "5") gives <pay
     * xmlns="sd:push:pay" app="youni"
     * orderId="A1"><recipients><recipient><phone>p1</phone><amount>5</amount></recipient></recipients></pay>.
     */
    public final String toXml() {
        final StringBuilder sb = new StringBuilder();

        sb.append("<pay xmlns=\"sd:push:pay\" app=\"youni\" orderId=\"").append(escape(orderId)).append("\"");
        if (this.type != null) {
            sb.append(" type=\"").append(escape(type)).append("\">");
        } else {
            sb.append(">");
        }
        // The list is checked for non-empty, not for successful entries, so a list of only failed
        // recipients writes an empty recipients element.
        if (recipients.size() > 0) {
            sb.append("<recipients>");
            for (RewardRecipient recipient : recipients) {
                // Failed recipients are left out, and that is why parseXml marks every recipient
                // it reads as successful.
                if (recipient.success) {
                    sb.append("<recipient>");
                    sb.append("<phone>").append(escape(recipient.phone)).append("</phone>");
                    sb.append("<amount>").append(escape(recipient.amount)).append("</amount>");
                    sb.append("</recipient>");
                }
            }
            sb.append("</recipients>");
        }
        if (this.giftId > 0) {
            sb.append("<gift>");
            sb.append("<giftId>").append(giftId).append("</giftId>");
            sb.append("<giftCount>").append(giftCount).append("</giftCount>");
            sb.append("<giftPrice>").append(escape(giftPrice)).append("</giftPrice>");
            sb.append("</gift>");
        }

        sb.append("</pay>");

        return sb.toString();
    }

    /**
     * The parser must already be on the pay start tag, because orderId and type are read from the
     * current element. Reading stops at the pay end tag or at the end of the document. A non-null
     * recipient means the parser is inside recipient, inGift means it is inside gift, and any
     * other tags are ignored.
     */
    public final void parseXml(XmlPullParser parser) throws Exception {

        int eventType;
        String tagName;
        boolean done = false;
        RewardRecipient recipient = null;
        boolean inGift = false;

        orderId = parser.getAttributeValue(null, "orderId");
        type = parser.getAttributeValue(null, "type");
        recipients = new ArrayList<RewardRecipient>();

        while (!done) {

            eventType = parser.next();
            tagName = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {
                if (recipient != null) {
                    if (tagName.equals("phone")) {
                        // nextText consumes up to the element's end tag, so the loop never sees
                        // the END_TAG for phone, amount or the gift fields.
                        recipient.phone = parser.nextText();
                    } else if (tagName.equals("amount")) {
                        recipient.amount = parser.nextText();
                    }
                } else if (inGift) {
                    if (tagName.equals("giftId")) {
                        try {
                            // A non-numeric giftId is logged and leaves the previous value in
                            // place. giftCount below works the same way.
                            giftId = Long.parseLong(parser.nextText());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (tagName.equals("giftCount")) {
                        try {
                            giftCount = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (tagName.equals("giftPrice")) {
                        giftPrice = parser.nextText();
                    }
                } else {
                    if (tagName.equals("recipient")) {
                        recipient = new RewardRecipient();
                        // Set to true because toXml writes only successful recipients.
                        recipient.success = true;
                    } else if (tagName.equals("gift")) {
                        inGift = true;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (tagName.equals("recipient")) {
                    recipients.add(recipient);
                    recipient = null;
                } else if (tagName.equals("gift")) {
                    inGift = false;
                } else if (tagName.equals("pay")) {
                    // Stops on the pay end tag, leaving the parser there for the caller.
                    done = true;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }
    }
}
