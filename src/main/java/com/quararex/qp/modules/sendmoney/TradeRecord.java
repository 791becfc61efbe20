/*
 * Turns a server JSON array into trade-history records and formats their fields for display.
 * fromJsonArray builds one record per element through the private JSON constructor, which pads the
 * amount to two decimals, prefixes a sign taken from direction and clears literal "null"
 * counterparty strings. The display getters then work from those fields: the source and
 * counterparty text look the phone up in contacts and mask the number, and the date and time
 * helpers cut fixed positions out of the compact transTime string.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.res.Resources;
import android.text.TextUtils;

import com.quararex.qp.api3.TextFormat;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ContactFinder.ContactInfo2;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TradeRecord implements Serializable {

    public String bizOrderNo;

    /**
     * 交易方向："1" 为转入，其他为转出。
     */
    public String direction;

    /**
     * 订单金额（有符号，收入为正，支出为负）
     */
    public String signedAmount;

    /**
     * 操作类型
     */
    public int operateType;

    /**
     * 操作描述
     */
    public String operateTypeDesc;

    /**
     * 详情状态码
     */
    public String orderStatus;

    /**
     * 详情状态描述
     */
    public String orderStatusDesc;

    /**
     * 支付订单号
     */
    public String payNo;

    /**
     * 支付类型
     */
    public String payType;

    public String tradeId;

    /**
     * 对方手机号
     */
    public String mobile;

    /**
     * 对方名称
     */
    public String name;
    /**
     * 交易状态
     */
    public String tradeStatus;
    /**
     * 留言
     */
    public String memo;

    /**
     * 交易时间
     */
    public String transTime;

    /**
     * 最近状态变动时间
     */
    public String updateTime;

    /**
     * Leaves every String field null and operateType 0; only the JSON constructor fills them.
     */
    public TradeRecord() {
    }

    /**
     * A null JSON object yields a record with all fields empty; direction stays null then.
     */
    private TradeRecord(JSONObject json) {
        if (json == null) {
            return;
        }

        // optString returns an empty string for a missing key, so once a JSON object is present
        // these fields are "" rather than null.
        bizOrderNo = json.optString("bizOrderNo");
        // 交易方向
        direction = json.optString("direction");

        String amount = json.optString("amount");
        // direction comes from optString and so is never null here; a missing direction counts as
        // outgoing.
        boolean isIn = direction.equals("1");
        if (!TextUtils.isEmpty(amount)) {
            // Pads the amount to two decimals: "5" becomes "5.00", "5.5" becomes "5.50", "5."
            // becomes "5.00".
            if (!amount.contains(".")) {
                amount += ".00";
            } else {
                int len = amount.length();
                int i = amount.indexOf(".");
                // decimialWidth counts the characters after the first dot: "12.3" has length 4 and
                // the dot at 2, so the width is 1 and it becomes "12.30". Two or more decimals are
                // left unchanged, so "1.234" stays as it is.
                int decimialWidth = len - i - 1;
                if (decimialWidth == 1) {// 只有一位小数
                    amount += "0";
                } else if (decimialWidth == 0) {// 没有小数
                    amount += "00";
                }
            }
        }
        // Direction "1" gives a "+" prefix, anything else "-"; an empty amount yields just the
        // sign.
        signedAmount = isIn ? "+" + amount : "-" + amount;
        // 操作类型
        operateType = json.optInt("operateType");
        // 操作名字
        operateTypeDesc = json.optString("operateTypeDesc");
        // 订单状态
        orderStatus = json.optString("orderStatus");
        // 订单状态描述
        orderStatusDesc = json.optString("orderStatusDesc");
        payNo = json.optString("payNo");
        payType = json.optString("payType");
        tradeId = json.optString("tradeId");
        // mobile and name are only assigned when a tradeIdentity object exists; without it they
        // stay null.
        JSONObject tradeIdentity = json.optJSONObject("tradeIdentity");
        if (tradeIdentity != null) {
            mobile = tradeIdentity.optString("mobile");
            // The server may send the literal text "null", which is treated as absent.
            if ("null".equals(mobile)) {
                mobile = null;
            }

            name = tradeIdentity.optString("name");

            if ("null".equals(name)) {
                name = null;
            }
        }
        tradeStatus = json.optString("tradeStatus");
        // 留言
        memo = json.optString("memo");
        // 交易时间
        transTime = json.optString("transTime");
        // 修改时间
        updateTime = json.optString("updateTime");
    }

    public static ArrayList<TradeRecord> fromJsonArray(JSONArray array) {
        // The array must be non-null. An element that is not an object gives null from
        // optJSONObject, so it still adds a record, one with all fields empty.
        final int len = array.length();
        ArrayList<TradeRecord> results = new ArrayList<TradeRecord>(len);
        for (int i = 0; i < len; i++) {
            results.add(new TradeRecord(array.optJSONObject(i)));
        }
        return results;
    }

    /**
     * Prefers the contact name for the phone and falls back to a masked number when no distinct
     * name exists.
     */
    public final String getSourceText(Resources res) {
        String displayName = name;
        String phone = mobile;
        // The case-insensitive check also rejects "NULL". With an empty phone the raw name,
        // possibly null, goes straight into the format string.
        if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase("null")) {
            displayName = ContactFinder.getDisplayName(phone, null);
            if (TextUtils.isEmpty(displayName) || displayName.equals(phone) || displayName.equalsIgnoreCase("null")) {
                displayName = TextFormat.maskPhone(phone);
            }
        }

        // 收入
        return direction.equals("1") ? res
                .getString(R.string.qp_trade_list_item_source_in, displayName) : res
                .getString(R.string.qp_trade_list_item_source_out, displayName);
    }

    /**
     * Expects transTime as yyyyMMddHHmmss; "20140305..." gives "3-5". Shorter strings throw.
     */
    public final String getDateText() {
        String tempMonth = transTime.substring(4, 6);
        String tempDay = transTime.substring(6, 8);

        // Only one leading zero is removed: "03" becomes "3", while "10" stays "10".
        if (tempMonth.indexOf("0") == 0) {
            tempMonth = tempMonth.substring(1);
        }
        if (tempDay.indexOf("0") == 0) {
            tempDay = tempDay.substring(1);
        }

        return tempMonth + "-" + tempDay;
    }

    /**
     * Without a mobile, the raw name is returned, which may be null.
     */
    public final String getCounterpartyText() {
        String result = null;
        if (!TextUtils.isEmpty(this.mobile)) {
            String phone = this.mobile;
            String displayName = ContactFinder.getDisplayName(phone, null);
            StringBuilder sb = new StringBuilder();
            // findContact is consulted only when getDisplayName found nothing; it tries the
            // contact's displayName first, then its nickName.
            if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(phone)) {
                final ContactInfo2 contactInfo = ContactFinder.findContact(phone);
                if (contactInfo != null) {
                    displayName = contactInfo.displayName;
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = contactInfo.nickName;
                    }
                }
            }

            // A name that differs from the phone gives "Name(masked phone)"; no name, or a name
            // equal to the phone, gives the masked number alone.
            if (TextUtils.isEmpty(displayName) || displayName.equals(phone)) {
                sb.append(TextFormat.maskPhone(phone));
            } else {
                sb.append(displayName).append("(")
                        .append(TextFormat.maskPhone(phone)).append(")");
            }

            result = sb.toString();
        } else {
            result = this.name;
        }
        return result;
    }

    /**
     * "20140305093015" gives "09:30".
     */
    public final String getTimeText() {
        // transTime must hold at least 12 characters, or substring throws.
        return transTime.substring(8, 10) + ":" + transTime.substring(10, 12);
    }

    /**
     * These static SimpleDateFormat instances are shared and not synchronized.
     */
    private static SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    private static SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns transTime unchanged when it cannot be parsed.
     */
    public final String formatTransTime() {
        String result = null;
        try {
            // The input must match the compact yyyyMMddHHmmss pattern; for example
            // "20140305093015" is reformatted to "2014-03-05 09:30:15".
            final Date date = compactFormat.parse(transTime);
            result = displayFormat.format(date);
        } catch (ParseException e) {
            result = transTime;
        }
        return result;
    }
}
