/*
 * Turns a server JSON reply into a message for the user, keyed on its status field. Status 200
 * yields null. Statuses 10020 and 10021 build attempt-count and lock texts from the
 * result.extention object, and every other status returns the reply's own message. A null reply
 * gives a fixed error text. Any exception while reading or parsing is swallowed, which leaves null
 * as the result.
 */
package com.quararex.qp.modules.commons;

import android.text.Html;

import java.util.Date;

import org.json.JSONObject;

import com.quararex.qp.api3.DateParser;
import com.quararex.qp.api3.DeviceInfo;

public final class ErrorMessageParser {
    public static CharSequence parseError(final JSONObject jsonObj) {
        CharSequence ret = null;
        try {
            if (null == jsonObj) {
                ret = "返回错误!";
            } else {
                int status = jsonObj.getInt(ResponseKey.STATUS.getKey());
                switch (status) {
                case 200:
                    break;
                case 10020:
                    JSONObject result = jsonObj.getJSONObject("result");
                    JSONObject extention = result
                            .getJSONObject("extention");
                    final String pwd_wrong_count_str = extention
                            .optString("pwd_wrong_count");
                    final String pwd_max_wrong_count_str = extention
                            .optString("pwd_max_wrong_count");
                    final String pwd_locked_time_str = extention
                            .optString("pwd_locked_time");
                    final String un_lock_time_str = extention
                            .optString("un_lock_time");
                    // Attempts left: for example, max "5" and wrong count "3" give 2, shown as a
                    // retry count. Non-numeric values throw, and the method then returns null.
                    final int remaining = Integer.parseInt(pwd_max_wrong_count_str)
                            - Integer.parseInt(pwd_wrong_count_str);
                    String msgString = "密码输入错误，还可重试" + remaining + "次";
                    if (1 > remaining) {
                        // Once no attempts remain, the text becomes a lock message. Its duration
                        // defaults to pwd_locked_time in minutes, so "30" gives 1,800,000 ms. It
                        // is replaced by the unlock time minus DeviceInfo.getTimeDistance() when
                        // that date parses and the difference is not negative.
                        long lockTimeMillis = Integer.parseInt(pwd_locked_time_str) * 60 * 1000;
                        // This pattern matches the one used for status 10021.
                        Date unLockTime = DateParser.parse(un_lock_time_str,
                                "yyyy-MM-dd HH:mm:ss");
                        if (null != unLockTime) {
                            final long deltaLock = unLockTime.getTime()
                                    - DeviceInfo.getTimeDistance();
                            if (deltaLock >= 0) {
                                lockTimeMillis = deltaLock;
                            }
                        }
                        final String lockTimeFmtString = DeviceInfo.formatDuration(lockTimeMillis);
                        msgString = "密码已被锁定（请在" + lockTimeFmtString + "后再试）";
                    }
                    ret = Html.fromHtml(msgString);
                    break;
                case 10021:
                    JSONObject result1 = jsonObj.getJSONObject("result");
                    JSONObject extention1 = result1.getJSONObject("extention");
                    final String un_lock_time1_str = extention1
                            .optString("un_lock_time");
                    Date unLockTime1 = DateParser.parse(un_lock_time1_str,
                            "yyyy-MM-dd HH:mm:ss");
                    // An unparseable unlock time falls back to the current time before the same
                    // subtraction.
                    if (null == unLockTime1)
                        unLockTime1 = new Date();
                    long lockTime1Millis = unLockTime1.getTime()
                            - DeviceInfo.getTimeDistance();
                    final String lockTime1FmtString = DeviceInfo
                            .formatDuration(lockTime1Millis);
                    ret = Html.fromHtml("钱包密码锁定,请在" + lockTime1FmtString + "后再试");
                    break;
                default:
                    ret = jsonObj.getString(ResponseKey.MSG.getKey());
                    break;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
