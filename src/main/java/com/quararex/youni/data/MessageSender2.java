/*
 * Accepts a send request from another installed app through an Intent, checks its extras, and
 * sends the message on a background thread, either over the Youni network as an XMessage or as
 * SMS. Each result goes back as a broadcast whose action ends with the caller's package name and
 * which echoes the caller's mid. Audio is uploaded first, and the body is rewritten to carry the
 * short URL. Once a message is stored, its new id is mapped to its PendingMessage so that
 * updateStatus can relay later statuses for that id, ending tracking on 4 or 5. The statuses sent
 * here are -1 for a rejected request, 0 for received or uploading (with progress), 1 for upload
 * failure, 2 for handed to sending and 5 for failure.
 */
package com.quararex.youni.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.upload.UploadRequestBody;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomCache;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.UserStatusInfo;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部发送消息
 */
public final class MessageSender2 {
    /**
     * Keyed by the id string that sendToUri returns. It is written from worker threads and read in
     * updateStatus, which may run on another thread, hence the concurrent map.
     */
    private static ConcurrentHashMap<String, PendingMessage> pendingMessages;

    static {
        pendingMessages = new ConcurrentHashMap<String, PendingMessage>();
    }

    /**
     * 外部应用发送Youni消息入口，发送结果通过广播通知调用者。
     */
    public static void sendFromIntent(final Context context, Intent intent,
                                      final NetworkManager nm) {
        final Bundle extras = intent.getExtras();
        // With no extras there is no package to address a result to, so the request is dropped
        // without a broadcast.
        if (extras == null) {
            return;
        }

        String pkg = extras.getString("package_name");
        // Only one fixed package name is accepted, and only if it is installed. Other callers get
        // no broadcast at all.
        if (TextUtils.isEmpty(pkg) || !isSyncAppInstalled(context, pkg)) {
            return;
        }

        final PendingMessage pending = new PendingMessage(pkg);

        // messaging id
        pending.mid = extras.getString("mid");
        if (TextUtils.isEmpty(pending.mid)) {
            // A missing mid, number or content is each reported as status -1 with is_youni true.
            broadcastResult(context, pending, -1, true);
            return;
        }

        // recipient number
        pending.number = extras.getString("number");
        if (pending.number == null || pending.number.length() == 0) {
            broadcastResult(context, pending, -1, true);
            return;
        }

        // content
        String text = extras.getString(Intent.EXTRA_TEXT);
        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

        if (uri == null && TextUtils.isEmpty(text)) {
            broadcastResult(context, pending, -1, true);
            return;
        }

        if (uri != null) {
            final String authority = uri.getAuthority();
            // 處理通過媒體庫訪問的文件
            if (authority != null
                    && MediaStore.AUTHORITY.equals(authority)) {
                // Later code treats uri.getPath() as a file path (new File, copy), so media-store
                // URIs are first resolved to a file URI. A failed resolution is reported as -1.
                uri = FileUtils.resolveFileUri(context, uri);
                if (uri == null) {
                    broadcastResult(context, pending, -1, true);
                    return;
                }
            }

            pending.uri = uri;
            // data type
            String type = extras.getString("data_type");
            // When the caller gives no type, it is inferred: category 3 becomes "image", category
            // 1 with a ".amr" path becomes "audio", and anything else becomes "file". Only "audio"
            // triggers an upload below. For image or file only the text is sent, and an empty text
            // ends with -1.
            if (type == null) {
                int category = FileUtils.getFileCategory(new File(uri.getPath()));
                if (category == 3) {
                    type = "image";
                } else if (category == 1
                        && uri.getPath().endsWith(".amr")) {
                    type = "audio";
                } else {
                    type = "file";
                }
            }
            pending.dataType = type;
        }
        pending.text = text;

        // start background worker
        new Thread() {
            public void run() {
                // A number with a MUC domain is a group room. If the room is not cached, the
                // request fails with -1 before any upload.
                if (MucHelper.hasMucDomain(pending.number)) {
                    // 群聊房间不存在则发送失败
                    if (RoomCache.getInstance().getRoom(pending.number) == null) {
                        broadcastResult(context, pending, -1, true);
                        return;
                    }
                }

                // upload-if-needed
                AttachmentRecord f = null;

                // 通过发送时指定的数据类型来判断是否需要携带附件
                String smsBody = pending.text;
                if ("audio".equals(pending.dataType)) {
                    // Bundle.getInt returns 0 when play_duration is absent. Status 0 goes out
                    // before the upload, and uploadAudio sends progress broadcasts after it.
                    int duration = extras.getInt("play_duration");
                    pending.playDuration = duration;
                    broadcastResult(context, pending, 0, true); // 已收到消息，发送中
                    String[] pics = uploadAudio(context, pending);
                    if (pics == null) {
                        broadcastResult(context, pending, 1, true);
                        return;
                    }

                    final String thumbUrl = pics[0];
                    final String originUrl = pics[1];
                    String path = pending.uri.getPath();
                    // The file name is random hex from the bits of a random double plus the
                    // duration. For example, a duration of 7 gives "<hex>_7s.amr". The recorded
                    // local path points to this copy in the audio directory, not to the caller's
                    // file.
                    String filename = Long.toHexString(Double
                            .doubleToLongBits(Math.random()))
                            + "_" + duration + "s.amr";
                    FileUtils2.copyToDir(path, filename,
                            AttachmentPaths.audioDir);

                    f = new AttachmentRecord();
                    f.setMimeType("audio/amr");
                    f.setThumbnailShortUrl(thumbUrl);
                    f.setServerUrl(originUrl);
                    f.setLocalPath(AttachmentPaths.audioDir
                            + File.separator + filename);
                    f.setFilename(filename);
                    f.setBoxType(2);
                    f.setStatus(2);
                    f.setTransferChannel(0);
                    f.setFileSize((int) FileUtils2.fileLength(path));
                    f.setPlayTimeDuration(duration);
                    // The body becomes "<" + short URL + ">" + text + the localized audio suffix,
                    // and a null text adds nothing. For example, thumb "u" and text "hi" give
                    // "<u>hi" followed by the suffix.
                    smsBody = "<" + f.getThumbnailShortUrl() + ">"
                            + (smsBody == null ? "" : smsBody)
                            + context.getString(R.string.audio_attachment_sms_text);
                }

                if (!TextUtils.isEmpty(smsBody)) {
                    MessageObject message = new MessageObject();
                    message.setAddress(pending.number);
                    message.setBody(smsBody);
                    message.setDate(System.currentTimeMillis());
                    message.setType("4");
                    message.setSimId(DualSimManager.getInstance(context).getDefaultSim());
                    // The Youni id is random hex from the bits of a random double.
                    message.setYouniId(Long.toHexString(Double
                            .doubleToLongBits(Math.random())));

                    if (f != null) {
                        message.setAttachment(f);
                        message.setSubject(f.getFilename());
                    }

                    String targetUri = "content://sms/outbox";
                    // Group rooms always use the Youni channel. Without a network manager, the
                    // message is stored in the failed box and reported as 5 without being sent.
                    if (MucHelper.hasMucDomain(pending.number)) {
                        message.setMessageType("youni");
                        if (nm == null) {
                            targetUri = "content://sms/failed";
                        }
                    } else {
                        UserStatusInfo ui = null;
                        // A one-to-one message uses the Youni channel only when the manager is
                        // connected and reports a status above 0. Otherwise it goes as SMS.
                        if (nm != null && nm.isConnected()) {
                            ui = nm.getUserStatus(pending.number, true);
                        }
                        if (ui != null && ui.status > 0) {
                            message.setMessageType("youni");
                        } else {
                            message.setMessageType("sms");
                        }
                    }

                    boolean sendYouni = "youni".equals(message.getMessageType());
                    // Status 2 is broadcast before the message is stored, with is_youni showing
                    // the chosen channel.
                    broadcastResult(context, pending, 2, sendYouni);

                    String newId = MessageSender.getInstance().sendToUri(
                            targetUri, message);

                    // An id from sendToUri that is not numeric counts as a failure: status 5 is
                    // sent and the message is never tracked.
                    try {
                        long id = Long.parseLong(newId);
                        message.setMessageId(id);
                    } catch (NumberFormatException e) {
                        broadcastResult(context, pending, 5, sendYouni);
                        return;
                    }

                    if ("content://sms/failed".equals(targetUri)) {
                        broadcastResult(context, pending, 5, sendYouni);
                    } else {
                        if (f != null) {
                            try {
                                f.setMessageId(Long.parseLong(newId));
                            } catch (NumberFormatException nfe) {
                                // ignore
                            }
                            // The attachment row is inserted only once the message id is known, so
                            // it is linked to the stored message.
                            AttachmentDao.insert(context, f);
                        }

                        // Registered before sending, so a status update for this id that arrives
                        // during or after the send still finds the caller.
                        pendingMessages.put(newId, pending);

                        if (sendYouni) {
                            // nm is non-null here. One-to-one Youni sends require a connected nm,
                            // and a group room with a null nm already took the failed branch.
                            nm.sendMessage(XMessage.fromMessage(message));
                        } else {
                            MessageSender.getInstance().storeMessage(message);
                        }
                    }
                } else {
                    // An empty body (no text and no audio) ends with -1.
                    broadcastResult(context, pending, -1, true);
                }
            }
        }.start();
    }

    /**
     * Accepts only one hard-coded package. getPackageInfo throws NameNotFoundException when it is
     * absent, which leaves installed null and returns false.
     */
    private static boolean isSyncAppInstalled(Context context, String pkg) {
        if (!"com.igeak.sync".equals(pkg)) { // only support com.igeak.sync now!
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo installed = null;
        try {
            installed = pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed
            e.printStackTrace();
        }
        return installed != null;
    }

    /**
     * The action is a fixed prefix plus the caller's package, so only receivers registered for
     * that exact action get the result. isQueued is written as the is_youni extra.
     */
    private static void broadcastResult(Context context, PendingMessage pending,
                                        int status, boolean isQueued) {
        Intent result = new Intent("com.quararex.youni.send_message_result_"
                + pending.packageName);
        result.putExtra("mid", pending.mid);
        result.putExtra("status", status);
        result.putExtra("is_youni", isQueued); // true 表示通过Youni渠道发送
        context.sendBroadcast(result);
    }

    /**
     * Relays later send statuses for ids that sendFromIntent registered, and ignores unknown ids.
     * Statuses 4 and 5 remove the entry, so any later update for that id is dropped.
     */
    public static void updateStatus(Context context, String msgId,
                                    int sendStatus, boolean isQueued) {
        if (pendingMessages.containsKey(msgId)) {
            final PendingMessage pending = pendingMessages.get(msgId);
            broadcastResult(context, pending, sendStatus, isQueued);
            if (sendStatus == 5 || sendStatus == 4) {
                pendingMessages.remove(msgId);
            }
        }
    }

    /**
     * @return response [thumbUrl, originUrl]. Null means the upload failed.
     */
    private static String[] uploadAudio(final Context context,
                                        final PendingMessage pending) {
        final File file = new File(pending.uri.getPath());
        final long total = file.length();

        MultipartEntity body = new UploadRequestBody(new UploadRequestBody.ProgressListener() {
            int lastPercent;

            @Override
            public void containsTask(long written) {
                // Percent is written*100/total, clamped to 100. It is broadcast only when it rises
                // by at least 20 points or reaches 100. For example, with total 1000: 250 gives 25
                // and is sent, 400 gives 40 and is skipped (+15), and 450 gives 45 and is sent.
                // When total is 0, any positive written value is infinite, casts to
                // Integer.MAX_VALUE and is clamped to 100.
                int percent = (int) (written * 100f / total);
                if (percent > 100) {
                    percent = 100;
                }
                if (percent > lastPercent) {
                    if (percent - lastPercent >= 20 || percent == 100) {
                        lastPercent = percent;
                        Intent intent = new Intent("com.quararex.youni.send_message_result_"
                                + pending.packageName);
                        intent.putExtra("mid", pending.mid);
                        intent.putExtra("status", 0);
                        intent.putExtra("progress", percent);
                        context.sendBroadcast(intent);
                    }
                }
            }
        });

        try {
            String token = SecurityManager.getStoredToken();

            if (token != null) {
                body.addPart("token", new StringBody(token));
            }

            String s;
            String self = "";
            String number = AccountUtils.getSelfPhoneNumber();
            if (number != null) {
                // When the own number is unknown, self stays empty and is still sent as "s".
                self = encryptNumber(number);
            }
            s = self;
            body.addPart("s", new StringBody(s));
            s = encryptNumber(pending.number);
            body.addPart("r", new StringBody(s));
            body.addPart("au", new FileBody(file));

            HttpPost post = new HttpPost(HttpUtils.serverUrl("http://media.example/iaudio/addAudio?t=amr&d=" + pending.playDuration));
            post.setEntity(body);

            String response = HttpUtils.execute(context, post);
            if (response != null && response.length() != 0) {
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() == 1) {
                        JSONObject o = array.getJSONObject(0);
                        return new String[]{o.getString("shortUrl"),
                                o.getString("longUrl")};
                    }
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the number's UTF-8 bytes through CryptoUtils together with the application label,
     * then encodes the result. Returns "" if encoding fails.
     */
    private static String encryptNumber(String number) {
        String signature = "";
        try {
            signature = CryptoUtils.encode(CryptoUtils.encrypt(
                    AppInfo.getAppLabel(AppContext.getInstance()),
                    number.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return signature;
    }

    /**
     * Per-request state, carried from intent parsing to the worker thread and on to updateStatus.
     * packageName forms the broadcast action, and mid is echoed in every broadcast.
     */
    static final class PendingMessage {
        String packageName; // 唯一则标识调用者
        String mid; // 唯一则标识消息
        String number; // 接收方
        String text; // 消息体
        String dataType; // audio, image, file
        Uri uri; // selected media
        /**
         * Set only for audio, from the play_duration extra. It also goes into the upload query and
         * the copied file name.
         */
        int playDuration;

        PendingMessage(String pkg) {
            packageName = pkg;
        }
    }

}
