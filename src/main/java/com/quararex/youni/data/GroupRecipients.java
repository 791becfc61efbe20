/*
 * Manages the recipient lists of group sends. A message's group addresses are joined into one
 * comma-separated string and uploaded, and the server returns a key. That key and the list are set
 * on the message and saved as a type-3 MessageExtension row for its thread. buildDisplayText later
 * appends a formatted marker holding the key to the body. On the other side,
 * splitRecipientsFromBody cuts that marker out of a body with a regex built from the same string
 * resource. The key is then turned back into a list by downloading it, or read from a cache kept
 * in the services shared preferences or, in travelling mode, through the remote service's
 * key-value calls.
 */
package com.quararex.youni.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.services.IYouniService;
import com.quararex.youni.utils.AccountUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupRecipients {
    /**
     * Built once when the class loads, from the same format resource that buildDisplayText fills.
     * The lazy group "(.*?)" sits where the format argument goes, so group 1 of a match is the key
     * that was inserted.
     */
    static Pattern recipientPattern;

    static {
        String recipientsText = AppContext.getInstance().getResources()
                .getString(R.string.group_send_recipients_text, "(.*?)");
        // Square brackets in the resource text are escaped so they match literally instead of
        // forming a character class. No other regex metacharacters are escaped.
        recipientPattern = Pattern.compile(recipientsText
                .replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
    }

    /**
     * Returns null when the own phone number or the list is empty, when the response is empty, or
     * when it is not JSON with a "url" field. Both values go through HttpUtils.buildSignature
     * before they are posted as form fields. The returned "url" value is what
     * resolveGroupRecipients keeps as the recipients key.
     */
    private static String uploadRecipients(Context context, String recipients) {
        String url = null;
        String phone = AccountUtils.getSelfPhoneNumber();

        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(recipients)) {
            return url;
        }

        phone = HttpUtils.buildSignature(phone);
        recipients = HttpUtils.buildSignature(recipients);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("phone", phone);
        map.put("mass_phone_list", recipients);

        String response = HttpUtils.postForm(context,
                "http://messaging.example/mass-texting/upload-phone-list",
                map);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jo = new JSONObject(response);
                url = jo.getString("url");
            } catch (JSONException je) {
                je.printStackTrace();
                return url;
            }
        }
        return url;
    }

    /**
     * The key (the url from uploadRecipients) is used directly as the request address. Returns the
     * "mass_phone_list" field, or null on an empty or unparseable response. This is a blocking
     * network call, which is why cacheRecipientsAsync runs it on its own thread.
     */
    public static String downloadRecipients(final Context context,
                                            final String recipientsMD5) {

        String recipients = null;

        String response = HttpUtils.get(context, recipientsMD5);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jo = new JSONObject(response);
                recipients = jo.getString("mass_phone_list");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return recipients;
    }

    /**
     * Fetch group recipients from http-server and then cache the recipients
     * asynchronously if recipientsInSms is null.
     *
     * @param recipientsInSms recipients in sms body. Maybe null.
     */
    public static void cacheRecipientsAsync(final Context context,
                                            final String recipientsMD5,
                                            final String recipientsInSms) {
        // Without a key there is nothing to store the list under.
        if (TextUtils.isEmpty(recipientsMD5)) {
            return;
        }

        // Both branches store with isTravellingMode false, so the list always goes to shared
        // preferences. A null download is dropped by storeRecipients.
        if (recipientsInSms == null) {
            new Thread() {
                public void run() {
                    String recipients = downloadRecipients(context,
                            recipientsMD5);
                    storeRecipients(context, recipientsMD5, recipients, false);
                }
            }.start();
        } else {
            storeRecipients(context, recipientsMD5, recipientsInSms, false);
        }
    }

    /**
     * Returns null when no entry exists, when the remote service is unavailable, or when the
     * remote call throws. The key prefix must stay the same as in storeRecipients.
     */
    public static String loadRecipients(Context context, String recipientsMD5,
                                        boolean isTravellingMode) {
        String recipients = null;
        if (isTravellingMode) {
            AppContext app = (AppContext) context.getApplicationContext();
            IYouniService remoteService = app.getYouniService();
            if (remoteService != null) {
                try {
                    recipients = remoteService.getValue(recipientsMD5);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            SharedPreferences pref = PreferencesHelper
                    .getServicesPreferences(context);
            String key = "group_recipients_" + recipientsMD5;
            // The contains check lets an absent entry return null, so the "" default is never
            // returned for a missing key.
            if (pref.contains(key)) {
                recipients = pref.getString(key, "");
            }
        }
        return recipients;
    }

    /**
     * A null list is ignored, so a failed download never overwrites a cached list. commit() writes
     * synchronously and blocks the caller until the preferences are saved.
     */
    public static void storeRecipients(Context context, String recipientsMD5,
                                       String recipients, boolean isTravellingMode) {
        if (recipients == null) {
            return;
        }

        if (isTravellingMode) {
            AppContext app = (AppContext) context.getApplicationContext();
            IYouniService remoteService = app.getYouniService();
            if (remoteService != null) {
                try {
                    remoteService.putValue(recipientsMD5, recipients);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            SharedPreferences pref = PreferencesHelper
                    .getServicesPreferences(context);
            String key = "group_recipients_" + recipientsMD5;
            pref.edit().putString(key, recipients).commit();
        }
    }

    /**
     * Only acts on group-member messages that pass checkSubjectFlag and belong to a persisted
     * thread. The upload runs on the calling thread.
     */
    public static void resolveGroupRecipients(Context context, MessageObject msg) {
        if (msg == null || !msg.isGroupMember() || !msg.checkSubjectFlag()) {
            return;
        }

        // thread_id == 0 means the thread is not persisted
        long threadId = msg.getThreadId();
        if (threadId == 0) {
            return;
        }

        StringBuilder buffer = new StringBuilder();
        String[] pnList = msg.getGroupAddresses();
        // A null address array counts as empty and leads to no upload. For example, ["123","456"]
        // becomes "123,456".
        int l = pnList == null ? 0 : pnList.length;
        for (int i = 0; i < l; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(pnList[i]);
        }

        String recipients = buffer.toString();
        if (!TextUtils.isEmpty(recipients)) {
            String recipientsMD5 = uploadRecipients(context, recipients);
            if (!TextUtils.isEmpty(recipientsMD5)) {
                // The message is changed only after the upload returns a key, so a failed upload
                // leaves it untouched.
                msg.recipients = recipients;
                msg.senderLabel = recipientsMD5;

                // cache it
                MessageExtension ext = new MessageExtension(
                        0L, threadId, 3);
                ext.data2 = recipients;
                ext.data3 = recipientsMD5;
                // The thread's existing extension rows are removed first, so a later
                // first-by-thread lookup finds this entry.
                MessageExtension.deleteByThread(context, threadId);
                MessageExtension.insert(context, ext);
            }
        }
    }

    /**
     * When the message has no label, the key and list are restored from the thread's type-3
     * extension. With optimize on, the marker is dropped if it would need more SMS segments. For
     * example, a body that fills one segment and grows to two with the marker is sent as the body
     * alone.
     */
    public static String buildDisplayText(MessageObject message, boolean optimize) {
        Context context = AppContext.getInstance();

        if (TextUtils.isEmpty(message.senderLabel)) {
            long threadId = message.getThreadId();
            MessageExtension ext = MessageExtension.findFirstByThread(context, threadId, 3);
            if (ext != null) {
                message.recipients = ext.data2;
                message.senderLabel = ext.data3;
            }
        }

        String displayText = null;
        if (TextUtils.isEmpty(message.senderLabel)) {
            displayText = message.getBody();
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append(message.getBody());
            buffer.append(context.getResources().getString(
                    R.string.group_send_recipients_text, message.senderLabel));
            displayText = buffer.toString();

            if (optimize) {
                // divideMessage splits the text by SMS length limits, so comparing the two part
                // counts shows whether the marker costs an extra segment.
                int messageSegs = SmsManager.getDefault().divideMessage(message.getBody()).size();
                int newMessageSegs = SmsManager.getDefault().divideMessage(displayText).size();
                if (newMessageSegs > messageSegs) {
                    displayText = message.getBody();
                }
            }
        }

        return displayText;
    }

    /**
     * @return Split message body to body-without-recipients and recipients(md5)
     */
    public static String[] splitRecipientsFromBody(String body) {
        if (!TextUtils.isEmpty(body)) {
            Matcher m = recipientPattern.matcher(body);
            if (m.find()) {
                int s = m.start();
                int e = m.end();
                return new String[]{
                        body.substring(0, s) + body.substring(e),
                        body.substring(m.start(1), m.end(1))};
            }
        }
        return null;
    }

}
