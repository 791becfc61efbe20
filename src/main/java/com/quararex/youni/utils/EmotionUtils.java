/*
 * Helpers for chat stickers ("emotions"). They build and parse the pkgId_emotionId_type.emo file
 * names in the emotion folder, encode ids with Base62, post sticker requests to the server, and
 * turn a message into a sticker message that is handed to AttachmentSender. Two persisted maps are
 * kept: a play list in preferences keyed by message id, and a package-name file saved on a single
 * background thread. EmotionPreview plays EmotionInfo items from a queue in a PopupWindow, and its
 * PreviewHandler pops the head on each message and shows the next. ThreadGate is a token gate
 * built on a blocking queue.
 */
package com.quararex.youni.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.crypto.Base62Codec;
import com.quararex.youni.activities.EmotionPlayerActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.upload.AttachmentSender;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.security.SecurityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; its shared state is the lazily created executor and the cached package-name
 * JSON, both read and written only inside synchronized static methods, so the class lock guards
 * them.
 */
public final class EmotionUtils {

    /**
     * Created on first use by getExecutor; being single-threaded, queued name saves run one at a
     * time in the order submitted.
     */
    private static Executor executor = null;

    /**
     * Joins the parts with underscores and adds .emo, e.g. ("12", "7", "2") gives 12_7_2.emo;
     * splitEmoFileName reverses this while no part contains an underscore.
     */
    public static final String emoFileName(String pkgId, String emotionid, String type) {
        return new StringBuffer().append(pkgId).append("_").append(emotionid).append("_").append(type).append(".emo")
                .toString();
    }

    /**
     * Concatenates pkgId, emotionId and id as decimal text, then Base62-encodes that number; e.g.
     * "12", "345" and 6 give 123456. Any non-digit in the parts makes the BigInteger constructor
     * throw NumberFormatException. The joined parts lose their lengths, and toIdParts reads a
     * 12-digit result back as 8, 3 and 1 digits.
     */
    public static final String encodeEmotionId(final String pkgId, final String emotionId, final int id) {
        final BigInteger b = new BigInteger(new StringBuilder(String.valueOf(pkgId)).append(emotionId).append(id)
                .toString());
        final Base62Codec codec = new Base62Codec();
        codec.setDecimal(b.toString());
        return codec.encode();
    }

    // Decodes an id, zero-pads it to 12 digits and splits it into 8, 3 and 1 digit parts.
    public static final String[] toIdParts(final String id) {
        String v = new Base62Codec().decode(id);

        final StringBuffer buf = new StringBuffer();
        // A decoded value longer than 12 digits makes l negative, so nothing is padded and the
        // length check below returns null.
        int l = 12 - v.length();
        for (int i = 0; i < l; i++) {
            buf.append("0");
        }
        buf.append(v);
        v = buf.toString();
        // E.g. decoded 123456789 is padded to 000123456789 and split into 00012345, 678 and 9.
        if (v.length() == 12) {
            return new String[] { v.substring(0, 8), v.substring(8, 11), v.substring(11) };
        }
        return null;
    }

    /**
     * Removes every ".emo" and splits on underscores, so 12_7_2.emo gives [12, 7, 2].
     */
    public static final String[] splitEmoFileName(final String name) {
        return name.replace(".emo", "").split("_");
    }

    /**
     * Synchronously POSTs a URL-encoded UTF-8 form to the server path url and returns the body
     * with each line followed by a newline. It returns an empty string on a non-200 status, a
     * missing entity or any exception. It blocks for up to 30 seconds to connect and again for
     * each read, so call it off the main thread.
     */
    public static final String requestEmotion(final String url, final MessageObject msg, final String pkgId,
            final String emoId, final int type) {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        final String token = SecurityManager.getStoredToken();
        final String na = ApiRequests.getAccountParams();
        final String ph = ApiRequests.getPhoneParams();
        // With no stored token the request still goes out, carrying a fixed literal in the token
        // field.
        final String tk = TextUtils.isEmpty(token) ? "ljd" : token;
        String to = "";
        // Builds the recipient field. For a group message, each address is encrypted by
        // CryptoUtils with the app label, encoded, and joined with |; otherwise the local number
        // alone is used. With a null msg, to stays empty and the "to" parameter is left out.
        if (null != msg) {
            if (msg.isGroupMember()) {
                final String[] deses = msg.getGroupAddresses();
                String lst = "";
                for (final String s : deses) {
                    final byte[] val = CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), s.getBytes());
                    lst += CryptoUtils.encodeBytes(val) + "|";
                }
                // Drops the trailing separator, so addresses a and b yield enc(a)|enc(b).
                final int end = lst.length() - 1;
                to = (String) lst.subSequence(0, end);
            } else {
                final String d = msg.getLocalNumber();
                final byte[] k = CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), d.getBytes());
                to = CryptoUtils.encodeBytes(k);
            }
        }
        BufferedReader in = null;
        try {
            final StringBuffer sb = new StringBuffer();
            final HttpPost request = new HttpPost(HttpUtils.serverUrl(url));
            final List<NameValuePair> param = new ArrayList<NameValuePair>();
            // The account and phone helpers return key=value text; the key prefix is stripped so
            // only the value goes into the form.
            param.add(new BasicNameValuePair("numAccount", na.replace("numAccount=", "")));
            param.add(new BasicNameValuePair("phone", ph.replace("phone=", "")));
            if (!TextUtils.isEmpty(to)) {
                param.add(new BasicNameValuePair("to", to));
            }
            param.add(new BasicNameValuePair("v", "1.0.0"));
            param.add(new BasicNameValuePair("token", tk));
            param.add(new BasicNameValuePair("pkgId", pkgId));
            param.add(new BasicNameValuePair("itemId", emoId));
            // A negative type leaves the type parameter out of the request.
            if (type >= 0) {
                param.add(new BasicNameValuePair("type", String.valueOf(type)));
            }
            request.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            final HttpResponse response = httpClient.execute(request);
            // Only a 200 response is read; any other status falls through to the empty result.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    in = new BufferedReader(new InputStreamReader(entity.getContent()));
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    in.close();
                    return sb.toString();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager releases the client's connections on every
            // path, including the early return of the body.
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * A sticker picked in a chat's emotion panel, as RecipientsActivity.onAttachmentAdded takes it: extracted to the
     * emotion folder, its emotion/TYPE attachment (sized by the picture's bounds); null when it can't be extracted.
     */
    public static final AttachmentRecord pickEmotion(final Context ctx, final String pkgId, final String emoId,
            final int type, final String pkgName) {
        final String fn = emoFileName(pkgId, emoId, String.valueOf(type));
        final String path = AttachmentPaths.emotionDir + "/" + fn;
        // A result of zero or less means the sticker was not written to path, so no record is
        // made.
        if (EmotionCache.extractEmotion(pkgId, emoId, path) <= 0) {
            return null;
        }
        final AttachmentRecord record = new AttachmentRecord();
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode reads the picture's width and height without allocating its pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        record.setImageHeight(opts.outHeight);
        record.setImageWidth(opts.outWidth);
        record.setFilename(fn);
        record.setFileSize((int) FileUtils2.getFileSize(path));
        // markEmotion checks the emotion/ prefix to recognise this attachment as a sticker.
        record.setMimeType("emotion/" + type);
        // The name is saved on the background executor, so the record may be returned before the
        // name file is written.
        saveNameAsync(ctx, pkgId, pkgName);
        return record;
    }

    /**
     * A message carrying a picked sticker's attachment goes as that sticker (AttachmentSender's emotion path), as
     * RecipientsActivity sends it: package, item and type from the file's name, and no text.
     */
    public static final void markEmotion(final MessageObject msg) {
        final AttachmentRecord record = msg.getAttachment();
        if (record != null && record.getMimeType() != null && record.getMimeType().startsWith("emotion/")) {
            // E.g. 12_7_2.emo sets package id and name to 12, item id 7 and type 2; here the
            // package id doubles as the display name.
            final String[] parts = splitEmoFileName(record.getFilename());
            msg.setEmotion(true);
            msg.setEmotionPkgId(parts[0]);
            msg.setEmotionName(parts[0]);
            msg.setEmotionId(parts[1]);
            // A non-numeric third part makes parseInt throw NumberFormatException.
            msg.setEmotionType(Integer.parseInt(parts[2]));
            msg.setSubject(record.getFilename());
            msg.setBody("");
        }
    }

    /**
     * Turns msg into a sticker message and sends it. It sets the emotion fields and resolves the
     * package name. It reuses the message's attachment or the one stored for its id; otherwise it
     * extracts the file if absent and stores a new record. It then clears the body, may add the
     * message to the chat list, and hands it to AttachmentSender. It returns early, unsent, when
     * extraction fails.
     */
    public static final void prepareEmotion(final Context ctx, final MessageObject msg, final String pkgId,
            final String emoId, final int type, final String pkgName, final boolean sendNow) {
        msg.setEmotion(true);
        msg.setEmotionId(emoId);
        msg.setEmotionPkgId(pkgId);
        msg.setEmotionType(type);
        // With no name given, the name saved earlier by saveNameInfo is used if there is one; a
        // given name is used and also saved in the background.
        if (TextUtils.isEmpty(pkgName)) {
            final String n = getSavedName(ctx, pkgId);
            if (!TextUtils.isEmpty(n)) {
                msg.setEmotionName(n);
            }
        } else {
            msg.setEmotionName(pkgName);
            saveNameAsync(ctx, pkgId, pkgName);
        }
        final String fn = emoFileName(pkgId, emoId, String.valueOf(type));
        final String srcFileName = new StringBuilder(String.valueOf(AttachmentPaths.emotionDir)).append("/").append(fn)
                .toString();
        AttachmentRecord record = msg.getAttachment();
        // The attachment store is searched only when msg carries no attachment and has a non-zero
        // message id.
        if (null == record && 0 != msg.getMessageId()) {
            record = AttachmentDao.findByMessageId(ctx, String.valueOf(msg.getMessageId()));
        }
        if (null == record) {
            AppContext.getInstance();
            // Extraction runs only when the file is not already in the emotion folder; a failed
            // extraction leaves msg marked as a sticker but never sent.
            if (!FileUtils2.fileExists(fn, AttachmentPaths.emotionDir)) {
                if (EmotionCache.extractEmotion(pkgId, emoId, srcFileName) <= 0) {
                    return;
                }
            }
            record = new AttachmentRecord();
            // The flag is read before the subject is overwritten with the file name, and
            // normalizeSubject runs after the record insert only when the flag was set.
            final boolean patch = msg.checkSubjectFlag();
            msg.setSubject(fn);
            record.setFilename(fn);
            AttachmentDao.insert(ctx, record);
            if (patch) {
                msg.normalizeSubject();
            }
            record.setMimeType("emotion/" + type);
        }
        msg.setAttachment(record);
        msg.setBody("");
        // When not sending immediately and the context is a chat screen, the message is first
        // added to that screen's list. Its type is set unless it is an offline message. The
        // adapter is cast to MessageListAdapter.
        if (!sendNow && ctx instanceof ChatListCallback) {
            if (!msg.isYouniOffline()) {
                msg.setMessageType("youni");
            }
            final MessageListAdapter adapter = (MessageListAdapter) ((ChatListCallback) ctx).getListAdapter();
            if (null != adapter) {
                adapter.addItem(msg);
                adapter.notifyDataSetChanged();
            }
        }
        // The send happens either way; sendNow only decides whether the chat list is updated here.
        AttachmentSender.getInstance().send(msg, ChatHelper.getGestureHandler());
    }

    /**
     * The play list is a JSON object in the emotion_play_list preference that maps message id to
     * file name, and each call reads, updates and writes it whole. Empty or unparsable stored text
     * starts a fresh object, discarding what was there, and a repeated msgId overwrites its file
     * name. The class lock keeps this read-modify-write from interleaving with the two methods
     * below.
     */
    public static synchronized void putPlayItem(final String msgId, final String filename) {
        final String s = AppContext.getPreference("emotion_play_list", "");
        JSONObject obj;
        if (TextUtils.isEmpty(s)) {
            obj = new JSONObject();
        } else {
            try {
                obj = new JSONObject(s);
            } catch (JSONException e) {
                obj = new JSONObject();
            }
        }
        try {
            obj.put(msgId, filename);
            AppContext.putPreference("emotion_play_list", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when key was stored by putPlayItem and not yet removed; empty or corrupt storage reads
     * as an empty list.
     */
    public static synchronized boolean isInPlayList(final String key) {
        final String s = AppContext.getPreference("emotion_play_list", "");
        JSONObject obj;
        if (TextUtils.isEmpty(s)) {
            obj = new JSONObject();
        } else {
            try {
                obj = new JSONObject(s);
            } catch (JSONException e) {
                obj = new JSONObject();
            }
        }
        return obj.has(key);
    }

    /**
     * Removing an absent key still rewrites the preference; corrupt stored text is replaced with
     * an empty object.
     */
    public static synchronized void removePlayItem(final String key) {
        final String s = AppContext.getPreference("emotion_play_list", "");
        JSONObject obj;
        if (TextUtils.isEmpty(s)) {
            obj = new JSONObject();
        } else {
            try {
                obj = new JSONObject(s);
            } catch (JSONException e) {
                obj = new JSONObject();
            }
        }
        obj.remove(key);
        AppContext.putPreference("emotion_play_list", obj.toString());
    }

    /**
     * Synchronized so that concurrent first calls cannot create two executors.
     */
    private static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Queues saveNameInfo on the shared executor and returns immediately; saves run in the order
     * they were queued.
     */
    public static void saveNameAsync(final Context ctx, final String pkgId, final String pkgName) {
        final Runnable r = new Runnable() {
            public final void run() {
                saveNameInfo(ctx, pkgId, pkgName);
            }
        };
        getExecutor().execute(r);
    }

    /**
     * In-memory copy of the pkgNameInfo file in the emotion folder, mapping package id to display
     * name; either method below loads it on first use, and later reads come from memory.
     */
    private static JSONObject pname_info_obj = null;

    /**
     * Empty names are ignored. The whole JSON is written back only when the stored name differs,
     * so saving the same name twice costs one write. Any read, parse or write exception is printed
     * and swallowed.
     */
    public static synchronized void saveNameInfo(final Context ctx, final String pkgId, final String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            final String dir = AttachmentPaths.emotionDir;
            try {
                if (pname_info_obj == null) {
                    final String content = FileUtils2.readFile("pkgNameInfo", dir, "UTF-8");
                    if (!TextUtils.isEmpty(content)) {
                        pname_info_obj = new JSONObject(content);
                    } else {
                        pname_info_obj = new JSONObject();
                    }
                }
                final String saved = pname_info_obj.optString(pkgId, "");
                if (!saved.equals(pkgName)) {
                    pname_info_obj.put(pkgId, pkgName);
                    FileUtils2.writeFile(pname_info_obj.toString(), "pkgNameInfo", dir);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the package id is absent, since getString throws, or when the file cannot
     * be read or parsed.
     */
    public static synchronized String getSavedName(final Context ctx, final String pkgId) {
        String pname = null;
        try {
            final String dir = AttachmentPaths.emotionDir;
            if (pname_info_obj == null) {
                final String content = FileUtils2.readFile("pkgNameInfo", dir, "UTF-8");
                if (!TextUtils.isEmpty(content)) {
                    pname_info_obj = new JSONObject(content);
                } else {
                    pname_info_obj = new JSONObject();
                }
            }
            pname = pname_info_obj.getString(pkgId);
        } catch (final Exception e) {
            pname = null;
        }
        return pname;
    }

    /**
     * Only the message id, file name and repeat mode are passed to the player as extras; the other
     * EmotionInfo fields are not.
     */
    public static void openEmotionPlayer(final Context ctx, final EmotionInfo info) {
        final Intent intent = new Intent(ctx, EmotionPlayerActivity.class);
        intent.putExtra("msgId", info.msgId);
        intent.putExtra("filename", info.filename);
        intent.putExtra("repeatMode", info.repeatMode);
        ctx.startActivity(intent);
    }

    /**
     * Shows a panel item in ep as a small, unscaled preview. A sticker is shown when emotionId is
     * set; otherwise a resource image is shown when version is non-zero. Nothing is shown when
     * neither holds, or when the sticker file is neither present nor extractable.
     */
    public static void showPreview(final EmotionPreview ep, final EmotionPackageInfo epi, final View anchor) {
        if (!TextUtils.isEmpty(epi.emotionId)) {
            // Here emotionId acts as the package id and emotionName as the item id, e.g. 12, 7 and
            // type 2 give 12_7_2.emo.
            final String fn = EmotionUtils.emoFileName(epi.emotionId, epi.emotionName, String.valueOf(epi.type));
            AppContext.getInstance();
            if (FileUtils2.fileExists(fn, AttachmentPaths.emotionDir)
                    || EmotionCache.extractEmotion(epi.emotionId, epi.emotionName,
                            new StringBuilder(String.valueOf(AttachmentPaths.emotionDir))
                            .append(File.separator).append(fn).toString()) > 0) {
                // Message id -1 with repeat mode 1; the caption comes from the cn key of extraInfo
                // when that key is present.
                final EmotionInfo ei = new EmotionInfo("-1",
                        new StringBuilder(String.valueOf(AttachmentPaths.emotionDir)).append(
                        File.separator).append(fn).toString(), 1);
                ei.fullScreen = false;
                ei.scaleToFit = false;
                // updatePreview compares this background resource with the right and middle
                // preview drawables to place the popup beside the anchor.
                ei.background = epi.state;
                if (epi.extraInfo != null && epi.extraInfo.has("cn")) {
                    try {
                        ei.caption = epi.extraInfo.getString("cn");
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                ep.show(anchor, ei, true);
            }
        } else if (epi.version != 0) {
            final EmotionInfo ei = new EmotionInfo("-1", null, 0);
            ei.fullScreen = false;
            ei.scaleToFit = false;
            ei.background = epi.state;
            ei.resId = epi.version;
            ei.caption = epi.description;
            ep.show(anchor, ei, true);
        }
    }

    /**
     * One item to play: a file path, the message id (the item's identity in the queue), a repeat
     * mode, layout flags and an optional callback. PreviewHandler runs the callback when it polls
     * the item off; dismiss runs it when the item is at the head.
     */
    public static final class EmotionInfo {
        public String msgId;
        public String filename;
        public Callback finishCallback;
        public int repeatMode;
        /**
         * Both default to true; showPreview clears them for the small popup form.
         */
        public boolean scaleToFit = true;
        public boolean fullScreen = true;
        /**
         * Drawable resource for the popup background; 0 falls back to the emotion_background
         * colour.
         */
        public int background;
        public String caption;
        /**
         * Image resource used when filename is empty; when it is also 0, updatePreview dismisses
         * instead.
         */
        public int resId;

        public EmotionInfo(String msgId, String filename, int repeatMode) {
            this.msgId = msgId;
            this.filename = filename;
            this.repeatMode = repeatMode;
        }

        /**
         * Items are equal by msgId alone, and two null ids count as equal; show relies on this to
         * avoid queueing the same message twice.
         */
        @Override
        public final boolean equals(final Object o) {
            if (null != o) {
                if (o instanceof EmotionInfo) {
                    final EmotionInfo info = (EmotionInfo) o;
                    if (info.msgId == null && msgId == null) {
                        return true;
                    }
                    if (msgId != null) {
                        if (info.msgId != null) {
                            return msgId.equals(info.msgId);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Hashes msgId only, consistent with equals.
         */
        @Override
        public final int hashCode() {
            return msgId.hashCode();
        }

    }

    /**
     * Lets threads pass acquire while enabled: a taker removes the token and puts one back,
     * releasing the next waiter. After disable the token is not returned, so later acquire calls
     * block until enable supplies a new one.
     */
    public static final class ThreadGate {
        /**
         * Single shared instance; this field and getInstance give the same object.
         */
        public static ThreadGate instance = new ThreadGate();
        public BlockingQueue<Integer> tokens;
        /**
         * volatile, so a disable on one thread is seen by threads inside acquire.
         */
        public volatile boolean enabled;

        private ThreadGate() {
            this.enabled = true;
            // The queue starts with no token, so acquire blocks until enable is first called.
            this.tokens = new LinkedBlockingQueue<Integer>();
        }

        public static ThreadGate getInstance() {
            return instance;
        }

        public final boolean isEnabled() {
            return this.enabled;
        }

        public final void acquire() throws InterruptedException {
            this.tokens.take();
            if (this.enabled) {
                this.tokens.put(1);
            }
        }

        public final void disable() {
            this.enabled = false;
        }

        /**
         * A token is added only when the queue is empty; acquire discards the value it takes, so
         * the random number has no effect there.
         */
        public final void enable() {
            this.enabled = true;
            if (this.tokens.isEmpty()) {
                // The put runs on a new thread, so the token may arrive after enable returns.
                final Thread t = new Thread() {
                    @Override
                    public final void run() {
                        super.run();
                        try {
                            ThreadGate.this.tokens.put((int) (Math.random() * 1000.0));
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Called with no arguments when a previewed item finishes or is dismissed at the head of the
     * queue.
     */
    public abstract interface Callback {

        void onDone();
    }

    /**
     * Popup player for EmotionInfo items. show queues items and displays the head, PreviewHandler
     * advances the queue on each message it receives, and dismiss clears it all. getInstance keeps
     * one instance per context.
     */
    public final static class EmotionPreview {

        GifView gifView;
        TextView captionView;
        PopupWindow popup;
        /**
         * Weak, so the cached instance does not keep its context alive; it is checked for null
         * before views are built.
         */
        WeakReference<Context> contextRef;
        View anchorView;
        PreviewHandler handler;
        /**
         * Created on the first show; its head is the item being displayed.
         */
        LinkedList<EmotionInfo> queue;
        private static EmotionPreview instance;

        /**
         * Returns the cached instance while its context is alive and is the very object passed;
         * otherwise it builds a fresh instance with no popup, views or queue.
         */
        public static EmotionPreview getInstance(Context context) {
            if (null == instance) {
                instance = new EmotionPreview(context);
            } else {
                Context curCtx = instance.contextRef.get();
                if (null == curCtx || curCtx != context) {
                    instance = new EmotionPreview(context);
                }
            }
            return instance;
        }

        private EmotionPreview(final Context ctx) {
            this.contextRef = new WeakReference<Context>(ctx);
            // A Handler built with no arguments binds to the constructing thread's Looper, so its
            // messages are handled on that thread.
            handler = new PreviewHandler(this);
        }

        /**
         * Queues info unless an equal item is already queued. With play false, the whole queue is
         * discarded, including info just added. With play true, the popup and views are built on
         * first use; then, unless the check on gifView inside the synchronized block returns true,
         * the anchor is stored and the queue head is shown.
         */
        public final void show(final View anchorView, final EmotionInfo info, final boolean play) {
            if (null == queue) {
                queue = new LinkedList<EmotionInfo>();
            }
            if (null != info) {
                if (!queue.isEmpty()) {
                    if (!queue.contains(info)) {
                        queue.add(info);
                    }
                } else {
                    queue.add(info);
                }
            }
            if (!play) {
                queue.clear();
            } else {
                // Views are built once per instance; if the context is already gone, popup stays
                // null.
                if (null == popup) {
                    final Context ctx = this.contextRef.get();
                    if (null != ctx) {
                        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        final RelativeLayout rl = new RelativeLayout(ctx);
                        rl.setLayoutParams(lp);
                        rl.setBackgroundColor(ctx.getResources().getColor(R.color.emotion_background));
                        final RelativeLayout dialogLayout = new RelativeLayout(ctx);
                        final RelativeLayout.LayoutParams dialogLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        // -1 is RelativeLayout.TRUE, turning the rule on.
                        dialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        dialogLayout.setLayoutParams(dialogLayoutParams);
                        rl.addView(dialogLayout);
                        if (null == gifView) {
                            gifView = new GifView(ctx);
                            gifView.setScaleType(ImageView.ScaleType.MATRIX);
                            gifView.a(handler);
                            gifView.b(true);
                            gifView.a(GifView.b_2.COVER);
                            // The fixed id lets the caption be placed BELOW the image.
                            gifView.setId(1);
                            dialogLayout.addView(gifView);
                            final RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) gifView
                                    .getLayoutParams();
                            cp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            cp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            cp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                            gifView.setLayoutParams(cp);
                        }
                        if (null == captionView) {
                            captionView = new TextView(ctx);
                            captionView.setTextColor(captionView.getResources().getColor(R.color.black));
                            dialogLayout.addView(captionView);
                            final RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) captionView
                                    .getLayoutParams();
                            captionParams.addRule(RelativeLayout.BELOW, gifView.getId());
                            captionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                            captionView.setLayoutParams(captionParams);
                        }

                        // -1 for width and height is MATCH_PARENT.
                        popup = new PopupWindow(rl, -1, -1);
                        // Converts 10 dp to pixels for the bottom padding, e.g. density 2 gives
                        // 20.
                        final int dp = (int) (ctx.getResources().getDisplayMetrics().density * 10);
                        rl.setPadding(0, 0, 0, dp);
                        // Tapping anywhere on the content closes the preview through dismiss.
                        rl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });
                    }
                }
                if (queue.size() > 1 || null != info && info.repeatMode == 0) {
                    gifView.a(0);
                }
                // Locking on gifView makes the check and the set below one step for every thread
                // that uses the same lock.
                synchronized (gifView) {
                    if (gifView.a()) {
                        return;
                    }
                    gifView.a(true);
                }
                // Stored so that items shown later by PreviewHandler are positioned against the
                // same anchor.
                this.anchorView = anchorView;
                updatePreview(queue.peek());
            }
        }
        
        /**
         * Displays info in the popup. A null info closes it. Otherwise the popup is resized (match
         * parent for full screen, a fixed dp size otherwise), the image and caption are set, and
         * the popup is shown anchored or centred.
         */
        private void updatePreview(final EmotionInfo info) {
            if (null == info) {
                if (null != popup) {
                    popup.dismiss();
                }
                gifView.c();
                gifView.a(false);
            } else {
                // A showing popup is closed first so that the new size applies when it is shown
                // again below.
                if (null != popup && popup.isShowing()) {
                    popup.dismiss();
                }

                if (info.fullScreen) {
                    popup.setHeight(-1);
                    popup.setWidth(-1);
                    final View dv = popup.getContentView();
                    if (null != dv) {
                        if (!popup.isShowing()) {
                            dv.setLayoutParams(new WindowManager.LayoutParams(-1, -1));
                        }
                    }
                    final RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
                    cp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    // An anchor of 0 removes the rule, so full screen centres the image both ways
                    // and the small form centres it only horizontally.
                    cp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    gifView.setLayoutParams(cp);
                } else {
                    final Context ctx = this.contextRef.get();
                    if (null == ctx) {
                        return;
                    }
                    final float density = ctx.getResources().getDisplayMetrics().density;
                    // The small form is 112×135 dp, or 65×76 dp for a resource image; at density 2
                    // that is 224×270 px or 130×152 px.
                    int height = (int) (135 * density);
                    int width = (int) (112 * density);
                    if (info.resId != 0) {
                        height = (int) (76 * density);
                        width = (int) (65 * density);
                    }
                    popup.setHeight(height);
                    popup.setWidth(width);
                    final View dv = popup.getContentView();
                    if (null != dv) {
                        if (!popup.isShowing()) {
                            dv.setLayoutParams(new WindowManager.LayoutParams(-1, -1));
                        }
                    }
                    final RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
                    cp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    cp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    gifView.setLayoutParams(cp);
                }
                final Bitmap bm = BitmapFactory.decodeFile(info.filename);
                final Matrix mtx = new Matrix();
                final Context ctx = this.contextRef.get();
                if (null != ctx) {
                    if (!TextUtils.isEmpty(info.filename)) {
                        Bitmap nbm = bm;
                        if (info.scaleToFit) {
                            final float density = ctx.getResources().getDisplayMetrics().density;
                            // Scales by density/1.5, so density 3 doubles the bitmap and density
                            // 1.5 keeps its size; createBitmap may return bm itself, which is then
                            // not recycled.
                            mtx.postScale(density / 1.5f, density / 1.5f);
                            nbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
                            if (nbm != bm) {
                                bm.recycle();
                            } else {
                                nbm = bm;
                            }
                            final Matrix imgMatrix = new Matrix();
                            final Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
                            // Display-fit factor capped at 1.25: a 200×400 px bitmap on a
                            // 1080×1920 display gets min(5.4, 1.25) and min(4.8, 1.25), both 1.25,
                            // so it is laid out at 250×500.
                            final float scaleHeight = Math.min(display.getHeight() / (float) nbm.getHeight(), 1.25f);
                            final float scaleWidth = Math.min(display.getWidth() / (float) nbm.getWidth(), 1.25f);
                            final float finalScale = Math.min(scaleWidth, scaleHeight);
                            imgMatrix.setScale(finalScale, finalScale);
                            gifView.setScaleType(ImageView.ScaleType.MATRIX);
                            gifView.setImageMatrix(imgMatrix);

                            final RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) gifView
                                    .getLayoutParams();
                            cp.width = Math.round(nbm.getWidth() * finalScale);
                            cp.height = Math.round(nbm.getHeight() * finalScale);
                            gifView.setLayoutParams(cp);
                        } else {
                            // Unscaled, the view wraps the bitmap, and CENTER_INSIDE only shrinks
                            // the image when it does not fit.
                            gifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            final RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) gifView
                                    .getLayoutParams();
                            cp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            cp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            gifView.setLayoutParams(cp);
                        }
                        gifView.setImageBitmap(nbm);
                        gifView.a(info.repeatMode);
                    } else {
                        // With neither a file nor a resource id, dismiss clears the queue and
                        // releases the view.
                        if (info.resId == 0) {
                            dismiss();
                            return;
                        } else {
                            gifView.setImageResource(info.resId);
                            gifView.a(info.repeatMode);
                        }
                    }

                    // An empty caption hides the text view, so no blank line is left under the
                    // image.
                    if (!TextUtils.isEmpty(info.caption)) {
                        captionView.setVisibility(View.VISIBLE);
                        captionView.setText(info.caption);
                    } else {
                        captionView.setVisibility(View.GONE);
                    }

                    // Background and position are applied only when the popup is not already on
                    // screen.
                    if (!popup.isShowing()) {
                        if (null != anchorView) {
                            if (info.background != 0) {
                                popup.getContentView().setBackgroundResource(info.background);
                            } else {
                                popup.getContentView().setBackgroundColor(
                                        ctx.getResources().getColor(R.color.emotion_background));
                            }
                            if (info.fullScreen) {
                                popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                            } else {
                                // Horizontal offset: the right background aligns the popup's right
                                // edge with the anchor's; the middle background centres it,
                                // clamped to 0 when the anchor's left plus the offset would be
                                // negative. E.g. a 300 px anchor and a 224 px popup give 76 or 38.
                                int offset = 0;
                                if (info.background == R.drawable.bg_emotion_preview_right) {
                                    offset = anchorView.getWidth() - popup.getWidth();
                                } else if (info.background == R.drawable.bg_emotion_preview_middle) {
                                    offset = (anchorView.getWidth() - popup.getWidth()) / 2;
                                    if (anchorView.getLeft() + offset < 0) {
                                        offset = 0;
                                    }
                                }
                                // A y offset of minus the anchor height minus the popup height
                                // lifts the drop-down from below the anchor to just above it.
                                popup.showAsDropDown(anchorView, offset,
                                        0 - anchorView.getHeight() - popup.getHeight());
                            }
                        } else {
                            // Without an anchor, the popup is centred on the window's decor view;
                            // this requires ctx to be an Activity.
                            popup.showAtLocation(((Activity) ctx).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }
                    }

                    if (null != info) {
                        gifView.a(info.filename);
                    }
                }
            }
        }

        /**
         * Closes the popup, empties the queue and releases the view. Only the head item's callback
         * runs here, and its play-list entry is removed only when it has a callback; items behind
         * it are dropped without callbacks.
         */
        public final void dismiss() {
            if (null != popup) {
                popup.dismiss();
            }
            if (null != queue) {
                final EmotionInfo info = queue.peek();
                queue.clear();
                if (null != info) {
                    if (null != info.finishCallback) {
                        info.finishCallback.onDone();
                        EmotionUtils.removePlayItem(info.msgId);
                    }
                }
            }
            release();
        }

        public final boolean isShowing() {
            return popup != null ? popup.isShowing() : false;
        }

        /**
         * Exceptions from the GifView calls are printed and swallowed; the popup and views are
         * kept, so a later show reuses them.
         */
        public final void release() {
            if (null != gifView) {
                try {
                    gifView.c();
                    gifView.a(false);
                    gifView.g();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each message received completes the head item: it is polled, its callback runs and its
         * play-list entry is removed, then the next item is shown. When the queue is empty, the
         * popup closes and the image is cleared only for what == 0; other values leave the popup
         * on screen.
         */
        static final class PreviewHandler extends Handler {
            /**
             * A strong reference, so the handler and its preview refer to each other.
             */
            private EmotionPreview owner;

            public PreviewHandler(final EmotionPreview ep) {
                owner = ep;
            }

            @Override
            public final void handleMessage(Message msg) {
                try {
                    final EmotionInfo info = owner.queue.poll();
                    if (null != info) {
                        if (null != info.finishCallback) {
                            info.finishCallback.onDone();
                        }
                        EmotionUtils.removePlayItem(info.msgId);
                    }
                    final EmotionInfo n = owner.queue.peek();
                    if (null != n) {
                        owner.updatePreview(n);
                    } else {
                        if (null != owner.popup) {
                            if (msg.what == 0) {
                                owner.popup.dismiss();
                                owner.gifView.setImageBitmap(null);
                            }
                        }
                        owner.gifView.a(false);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
