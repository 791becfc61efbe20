/*
 * Holds one chat or push message as flags plus a map of named string properties, and converts it
 * between the packet form and the app's local records. toEnvelope copies the props into a new
 * packet and adds media, resource, spec and pay extensions for sending. fromEnvelope goes the
 * other way: it sorts headline pushes by their app name into flags and payload props, and fills
 * addressing, timing and media props for every other packet type. fromMessage builds an outgoing
 * XMessage from a MessageObject and its AttachmentRecord, and toAttachment rebuilds an
 * AttachmentRecord from received media props, so the MIME codes and mme types used by the two must
 * stay in step. Parcel support carries only the counter, two flags, the props, the send start
 * time, the timestamp and isAlert.
 */
package com.quararex.youni.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quararex.qp.modules.reward.RewardHelper;
import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.plugin.AdBannerManager;
import com.quararex.youni.network.packet.DelayExtension;
import com.quararex.youni.network.packet.MessageExtension;
import com.quararex.youni.network.packet.PayExtension;
import com.quararex.youni.network.packet.PushNotification;
import com.quararex.youni.network.packet.ResourceExtension;
import com.quararex.youni.network.packet.SpecExtension;
import com.quararex.youni.network.packet.StatusExtension;
import com.quararex.youni.network.packet.TimestampExtension;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.EmotionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every value lives in props under a string key, and the typed getters and private setters
 * are thin views onto that map. A key string must therefore match in the setter, the getter and
 * the converters that read props directly, such as "Language" and "resource-id".
 */
public class XMessage extends NetworkStub implements Parcelable {

    /**
     * Lets Android rebuild an XMessage from a Parcel through the private Parcel constructor, so
     * only the fields that writeToParcel writes come back.
     */
    public static final Creator<XMessage> CREATOR = new Creator<XMessage>() {
        public final XMessage createFromParcel(Parcel in) {
            return new XMessage(in);
        }

        public final XMessage[] newArray(int size) {
            return new XMessage[size];
        }
    };

    /**
     * Attempt counter, advanced only by incrementTimes and getAndIncrementTimes. It is parcelled
     * and shown in toString.
     */
    private int mTimes = 0;
    /**
     * These push-kind flags are set only by fromEnvelope, from the notification's app name. A
     * default XMessage, or one built by fromMessage, has all of them false.
     */
    private boolean mIsSystemNotify = false;
    private boolean mIsSystemAdvert = false;
    private boolean mIsNews = false;
    /**
     * Packs two values: the low byte is the apt code from setApt, and the bits above it are flags
     * OR-ed in by setAptFlag. Read them back with getApt and getAptFlag.
     */
    private int mAptFlags = 0;

    private boolean mIsFriendNotification = false;
    private boolean mIsCardExchange = false;
    private boolean mIsFollow = false;
    private boolean mIsFeed = false;

    private boolean mIsComment = false;

    // the message's sequence number
    public long mSequence;

    /**
     * True only when fromEnvelope found a delay extension. mTimestamp then holds the stamp from
     * that extension rather than the local receive time.
     */
    private boolean mIsDelayed = false;
    /**
     * Like the private flags above, these public flags are set in fromEnvelope's headline branch
     * from the push app name, and each headline sets at most one of them.
     */
    public boolean isUserInfo = false;
    /**
     * isAlert differs from the other flags: fromMessage sets it from the local offline flag, it is
     * parcelled, and toEnvelope copies it into the spec extension's offline field.
     */
    public boolean isAlert; // 是否为缺省离线消息(alert=true)或者非离线消息(alert=false)
    public boolean isWebAuth = false;
    public boolean isWebSync = false;
    public boolean isShare = false;
    public boolean isWineEvent = false;//收到事件触发消息的标识
    public boolean isWineReward = false;//收到事件触发红包消息的标识
    public boolean isGroupApply = false;//收到群申请消息
    public boolean isGroupUser = false;//收到群通知消息
    public boolean isFacePay = false;

    /**
     * Created in both constructors, so props is never null. Null values can be stored, because
     * fromEnvelope puts getParam results without checking them, and a getter cannot tell a missing
     * key from a stored null.
     */
    public Map<String, String> props = null;
    /**
     * Set only by fromEnvelope's non-headline path. Headlines and messages built locally keep
     * null.
     */
    private Date mTimestamp = null;
    /**
     * Holds an elapsedRealtime reading from markSendStart and is zero until then. Compare it only
     * with other elapsedRealtime readings, never with wall-clock time.
     */
    private long mMessageStartSendTime = 0L;

    /**
     * Set only in fromEnvelope's headline branch when a PushNotification is present; isInternal
     * tests it for null.
     */
    public PushNotification pushElement;
    /**
     * Sent unchanged by toEnvelope as a packet extension. fromEnvelope fills it from the "pay"
     * extension of non-headline packets, and fromMessage fills it from the message's reward
     * payload.
     */
    public PayExtension reward;

    public String pushType;//save the app's name of PushNotification

    /**
     * Starts with an empty map and no timestamp; every flag keeps its field default of false or
     * zero.
     */
    public XMessage() {
        props = new HashMap<String, String>();
        mTimes = 0;
        mTimestamp = null;
    }

    public final boolean isSystemNotify() {
        return mIsSystemNotify;
    }

    public final boolean isSystemAdvert() {
        return mIsSystemAdvert;
    }

    public final boolean isNews() {
        return mIsNews;
    }

    public final boolean isFriendNotification() {
        return mIsFriendNotification;
    }

    public final boolean isCardExchange() {
        return mIsCardExchange;
    }

    public final boolean isFollow() {
        return mIsFollow;
    }

    public final boolean isFeed() {
        return mIsFeed;
    }

    public final boolean isComment() {
        return mIsComment;
    }

    /**
     * Generic access for keys that have no typed getter, such as "url", "activityName", "code" or
     * the news and group fields that fromEnvelope stores.
     */
    public final String getValue(String key) {
        return props.get(key);
    }

    public final String getShowTime() {
        return props.get("showTime");
    }

    public final String getExpireTime() {
        return props.get("expireTime");
    }

    /**
     * Private like the other setters, so values enter only through fromEnvelope, fromMessage,
     * buildEmotion and the Parcel constructor.
     */
    private void setPacketId(String packetId) {
        props.put("PacketID", packetId);
    }

    public final String getPacketId() {
        return props.get("PacketID");
    }

    /**
     * Sets the recipient of this message
     */
    private void setTo(String to) {
        props.put("To", to);
    }

    /**
     * Returns the recipient of this message
     */
    public final String getTo() {
        return props.get("To");
    }

    private void setFrom(String from) {
        props.put("From", from);
    }

    public final String getFrom() {
        return props.get("From");
    }

    /**
     * There is no getter for this key. toEnvelope reads "Language" from props directly, so the key
     * must stay the same in both places.
     */
    private void setLanguage(String language) {
        props.put("Language", language);
    }

    private void setSubject(String subject) {
        props.put("Subject", subject);
    }

    public final String getSubject() {
        return props.get("Subject");
    }

    private void setBody(String body) {
        props.put("Body", body);
    }

    public final String getBody() {
        return props.get("Body");
    }

    /**
     * Type holds the capitalised names "Chat", "Groupchat", "Headline", "Normal" or "Error".
     * toEnvelope maps back only the exact strings "Chat" and "Groupchat".
     */
    private void setType(String type) {
        props.put("Type", type);
    }

    public final String getType() {
        return props.get("Type");
    }

    /**
     * 消息列表展示方式
     */
    public final String getDisplayMode() {
        // Distinct from getDisplay: "displayMode" comes from the notification's displayMode param,
        // while "display" comes from its display attribute.
        return props.get("displayMode");
    }

    /**
     * 后续动作
     */
    public final String getSubsequentAction() {
        return props.get("subsequentAction");
    }

    public final String getActionParams() {
        return props.get("actionParams");
    }

    public final String getUrlType() {
        return props.get("urlType");
    }

    /**
     * 优先级
     */
    public final String getOrder() {
        return props.get("order");
    }

    /**
     * 展示次数
     */
    public final String getShowCounts() {
        return props.get("showCounts");
    }

    /**
     * 软文展示持续时间
     */
    public final String getShowDuration() {
        return props.get("showDuration");
    }

    /**
     * 客户端类型
     */
    public final String getResource() {
        // In a chat message this holds the sender's resource, the text after the last slash of the
        // sender address. In a push it holds the resource param, which the slidebar ad path
        // requires to equal "android".
        return props.get("resource");
    }

    private void setResource(String resource) {
        props.put("resource", resource);
    }

    /**
     * 软文唯一标识
     */
    public final String getAdId() {
        // For slidebar ads fromEnvelope reads this back from JSON with getInt, so only a numeric
        // id gets the receive event logged.
        return props.get("adId");
    }

    /**
     * 软文位置
     */
    public final String getPosition() {
        return props.get("position");
    }

    /**
     * 最小应用版本号
     */
    public final String getMinVersion() {
        // Parsed with Integer.parseInt and compared against the installed versionCode in
        // fromEnvelope's slidebar ad path; maxVersion is the inclusive upper bound.
        return props.get("minVersion");
    }

    /**
     * 最大应用版本号
     */
    public final String getMaxVersion() {
        return props.get("maxVersion");
    }

    /**
     * 软文展示接口
     */
    public final String getServer() {
        return props.get("server");
    }

    /**
     * 软文广告Banner
     */
    public final String getImage() {
        return props.get("image");
    }

    /**
     * 软文开始时间
     */
    public final String getStartTime() {
        // The slidebar ad path reads startTime and endTime with getLong as epoch milliseconds,
        // compares them with System.currentTimeMillis and uses startTime as an RTC alarm time.
        return props.get("startTime");
    }

    /**
     * 软文结束时间
     */
    public final String getEndTime() {
        return props.get("endTime");
    }

    /**
     * 用户是否可以关
     */
    public final String getUserClose() {
        return props.get("userClose");
    }

    /**
     * 是否持久展示
     */
    public final String getStillDisplay() {
        return props.get("stillDisplay");
    }

    public final String getMmeType()
    {
        // Values used by the converters are "img" or "image", "audio", "video", "file" and "text".
        // fromMessage can also leave a raw MIME type here when an attachment matches no known
        // type.
        return props.get("mme-type");
    }

    private void setMmeType(String mmeType)
    {
        props.put("mme-type", mmeType);
    }

    private String getMmeApp()
    {
        // Only the value "emotion" changes toEnvelope's path. fromMessage writes "youni" for
        // attachments, buildEmotion writes "emotion", and fromEnvelope sets this key only for
        // emotion notifications.
        return props.get("mme-app");
    }

    private void setMmeApp(String mmeApp)
    {
        props.put("mme-app", mmeApp);
    }

    private String getMmeShortUrl()
    {
        return props.get("mme-shorturl");
    }

    private void setMmeShortUrl(String mmeShortUrl)
    {
        props.put("mme-shorturl", mmeShortUrl);
    }

    private String getMmePlayDuration()
    {
        // Stored as text. fromMessage writes the attachment's int duration, and toAttachment
        // parses it back, using 0 when it is missing or not a number.
        return props.get("mme-playduration");
    }

    private void setMmePlayDuration(String mmePlayduration)
    {
        props.put("mme-playduration", mmePlayduration);
    }

    private String getMmeFileSize()
    {
        // Stored as text. toAttachment parses it for video and file, using -1 when it is missing
        // or not a number.
        return props.get("mme-filesize");
    }

    private void setMmeFileSize(String mmeFilesize)
    {
        props.put("mme-filesize", mmeFilesize);
    }

    public final String getMmeThumbUrl()
    {
        return props.get("mme-thumburl");
    }

    private void setMmeThumbUrl(String mmeThumburl)
    {
        props.put("mme-thumburl", mmeThumburl);
    }

    private String getMmeImageUrl()
    {
        return props.get("mme-imageurl");
    }

    private void setMmeImageUrl(String mmeImageurl)
    {
        props.put("mme-imageurl", mmeImageurl);
    }

    private String getMmeAudioUrl()
    {
        return props.get("mme-audiourl");
    }

    private String getMmeVideoUrl()
    {
        return props.get("mme-videourl");
    }

    private String getMmeFileUrl()
    {
        return props.get("mme-fileurl");
    }

    private String getMmeFileName()
    {
        return props.get("mme-filename");
    }

    private void setMmeAudioUrl(String mmeAudiourl)
    {
        props.put("mme-audiourl", mmeAudiourl);
    }

    private void setMmeVideoUrl(String mmeVideourl)
    {
        props.put("mme-videourl", mmeVideourl);
    }

    private void setMmeFileUrl(String mmeFileurl)
    {
        props.put("mme-fileurl", mmeFileurl);
    }

    private void setMmeFileName(String mmeFilename)
    {
        props.put("mme-filename", mmeFilename);
    }

    private void setEmotionId(String emotionId)
    {
        props.put("emotion-id", emotionId);
    }

    private String getEmotionId()
    {
        return props.get("emotion-id");
    }

    private void setEmotionType(String emotionType)
    {
        props.put("emotion-type", emotionType);
    }

    private String getEmotionType()
    {
        return props.get("emotion-type");
    }

    private void setEmotionName(String emotionName)
    {
        props.put("emotion-name", emotionName);
    }

    private String getEmotionName()
    {
        return props.get("emotion-name");
    }

    private void setEmotionUrl(String emotionUrl)
    {
        props.put("emotion-url", emotionUrl);
    }

    private String getEmotionUrl()
    {
        return props.get("emotion-url");
    }

    private void setEmotionPackageId(String emotionPackageId)
    {
        props.put("emotion-package-id", emotionPackageId);
    }

    private String getEmotionPackageId()
    {
        return props.get("emotion-package-id");
    }

    public final void incrementTimes() {
        // Plain increment with no upper bound; the int would wrap only after about two billion
        // calls.
        mTimes++;
    }

    public final int getAndIncrementTimes() {
        // Returns the count before incrementing, so the first call returns 0.
        return mTimes++;
    }

    public final Date getTimestamp() {
        // Null for headline pushes and for messages built by fromMessage. Only fromEnvelope's chat
        // path sets it.
        return mTimestamp;
    }

    public final void markSendStart() {
        // Uses elapsedRealtime so the send duration is unaffected by wall-clock changes.
        mMessageStartSendTime = SystemClock.elapsedRealtime();
    }

    public final long getSendStartTime() {
        return mMessageStartSendTime;
    }

    public final String getDisplay() {
        return props.get("display");
    }

    public final String getEt() {
        // Set only by the "uic" push branch, together with nickname, signature and headImgUrl.
        return props.get("et");
    }

    public final String getNickname() {
        return props.get("nickname");
    }

    public final String getSignature() {
        return props.get("signature");
    }

    public final String getHeadImgUrl() {
        return props.get("headImgUrl");
    }

    public final String getTicket() {
        // Filled by the "web-auth-phone" branch, and also by the follow branch, which copies the
        // ticket param into the same key.
        return props.get("ticket");
    }

    public final String getVcode() {
        return props.get("vcode");
    }

    public final String getSyncMessageType() {
        return props.get("syncMessageType");
    }

    private void setRecipients(String recipients) {
        // Filled from a received spec extension on chat packets and from a secretary
        // MessageObject. toEnvelope sends a spec extension whenever this is non-empty.
        props.put("recipients", recipients);
    }

    public final String getRecipients() {
        return props.get("recipients");
    }

    public final String getAlert() {
        // The raw alert attribute of a push, kept as text. It is not parsed into the isAlert
        // field.
        return props.get("alert");
    }
    
    /**
     * 把消息转成对应的XMPP消息体
     * 
     * @param msg
     * @return
     */
    public static org.jivesoftware.smack.c.e toEnvelope(XMessage msg) {
        // A fresh packet is made on each call. The packet id, To, Language, Subject, Body and From
        // props are then passed to it in that order, and any of them may be null for a message
        // that fromMessage did not build.
        org.jivesoftware.smack.c.e packet;
        packet = new org.jivesoftware.smack.c.e();
        packet.f(msg.getPacketId());
        packet.g(msg.getTo());
        packet.e(msg.props.get("Language"));
        packet.a(msg.getSubject());
        packet.c(msg.getBody());
        packet.h(msg.getFrom());

        // getType() must be set before sending; a null type throws here. Types other than Chat and
        // Groupchat leave the packet's default type.
        if (msg.getType().equals("Chat")) {
            packet.a(org.jivesoftware.smack.c.e.b_2.chat);
        } else if (msg.getType().equals("Groupchat")) {
            packet.a(org.jivesoftware.smack.c.e.b_2.groupchat);
        }
        // sendTime is attached as a named packet property only when present. fromMessage always
        // sets it, and fromEnvelope reads the same property name back.
        String sendTime = msg.getSendTime();
        if (sendTime != null) {
            packet.a("sendTime", (Object) sendTime);
        }

        // The emotion branch only adds a notification for app "emotion" with mme type "text"; any
        // other type sends no media extension.
        if (msg.getMmeApp() != null && msg.getMmeApp().equals("emotion")) {
            String mme_type = null;
            if ((mme_type = msg.getMmeType()) != null) {
                PushNotification n = new PushNotification();
                String emotion = msg.getMmeApp();
                // emotion cannot be null here because the outer check already required mme-app to
                // equal "emotion", so this fallback is never taken.
                if (emotion == null) {
                    n.app = "youni";
                }
                else {
                    n.app = emotion;
                }

                      // Values are wrapped in CDATA so URLs and names survive XML escaping.
                      // Unchecked params such as this one produce the literal text "null" inside
                      // CDATA when the property is missing.
                      n.setParam("mme-shorturl",
                                "<![CDATA["
                                        + msg.getMmeShortUrl()
                                        + "]]>");
                // The text case sets the five emotion values as params. A null getter result
                // passes null to setParam rather than an empty CDATA block.
                if (n.app.equals("emotion")) {
                    if (mme_type.equals("text")) {
                        n.type = "text";
                        n.setParam("id",
                                msg.getEmotionId() == null ? null
                                        : "<![CDATA[" + msg.getEmotionId()
                                                + "]]>");
                        n.setParam("type",
                                msg.getEmotionType() == null ? null
                                        : "<![CDATA[" + msg.getEmotionType()
                                                + "]]>");
                        n.setParam("name",
                                msg.getEmotionName() == null ? null
                                        : "<![CDATA[" + msg.getEmotionName()
                                                + "]]>");
                        n.setParam("url",
                                msg.getEmotionUrl() == null ? null
                                        : "<![CDATA[" + msg.getEmotionUrl()
                                                + "]]>");
                        n.setParam("package-id",
                        msg.getEmotionPackageId() == null ? null
                                : "<![CDATA["
                                        + msg.getEmotionPackageId() + "]]>");

                        // The notification is attached only inside the matching type case. For any
                        // other mme type, n is built but never added to the packet.
                        packet.a(n);
                    }
                }
                else if (n.app.equals("youni")) {
                    if (mme_type.equals("img")) {
                        n.type = "image";
                        n.setParam("mme-thumburl",
                                msg.getMmeThumbUrl() == null ? null
                                        : "<![CDATA[" + msg.getMmeThumbUrl()
                                                + "]]>");

                        n.setParam("mme-imageurl",
                                msg.getMmeImageUrl() == null ? null
                                        : "<![CDATA[" + msg.getMmeImageUrl()
                                                + "]]>");
                        packet.a(n);
                    }
                    else if (mme_type.equals("audio")) {
                        n.type = "audio";
                        n.setParam("mme-audiourl",
                                msg.getMmeAudioUrl() == null ? null
                                        : "<![CDATA[" + msg.getMmeAudioUrl()
                                                + "]]>");
                              n.setParam("mme-playduration",
                                      "<![CDATA["
                                              + msg.getMmePlayDuration()
                                              + "]]>");

                        packet.a(n);
                    }
                    else if (mme_type.equals("video")) {
                        n.type = "video";
                        n.setParam("mme-thumburl",
                                msg.getMmeThumbUrl() == null ? null
                                        : "<![CDATA[" + msg.getMmeThumbUrl()
                                                + "]]>");

                            n.setParam("mme-videourl",
                                        msg.getMmeVideoUrl() == null ? null
                                                : "<![CDATA["
                                                        + msg.getMmeVideoUrl()
                                                        + "]]>");
                        n.setParam("mme-playduration",
                                "<![CDATA["
                                        + msg.getMmePlayDuration()
                                        + "]]>");

                        n.setParam("mme-filesize",
                                "<![CDATA["
                                        + msg.getMmeFileSize() + "]]>");

                        packet.a(n);
                    }

                    else if (mme_type.equals("file")) {
                        n.type = "file";
                        n.setParam("mme-fileurl",
                                msg.getMmeFileUrl() == null ? null
                                        : "<![CDATA[" + msg.getMmeFileUrl()
                                                + "]]>");
                        n.setParam("mme-filesize",
                                "<![CDATA["
                                        + msg.getMmeFileSize() + "]]>");

                        n.setParam("mme-filename",
                                "<![CDATA[" + msg.getMmeFileName()
                                        + "]]>");

                        packet.a(n);
                    }

                }
            }
        }
        else {
            // Every non-emotion message with an mme type gets a MessageExtension, and its param
            // set depends on the type. An unrecognised type, such as a raw MIME type left by
            // fromMessage, ends with no extension attached.
            String mme_type = null;

            if ((mme_type = msg.getMmeType()) != null) {
                MessageExtension m = new MessageExtension();

                // The short URL is set before the type is checked, so it is the one param shared
                // by all four media cases.
                m.setParam("mme-shorturl",
                        "<![CDATA["
                                + msg
                                        .getMmeShortUrl()
                                + "]]>");
                // The img case sends thumbnail and full image URLs, which toAttachment reads back
                // as the thumbnail and server URL of an image/jpeg record.
                if (mme_type.equals("img")) {
                    m.type = "img";
                    m.setParam("mme-thumburl",
                            msg.getMmeThumbUrl() == null ? null
                                    : "<![CDATA[" + msg.getMmeThumbUrl()
                                            + "]]>");

                    m.setParam("mme-imageurl",
                            msg.getMmeImageUrl() == null ? null
                                    : "<![CDATA[" + msg.getMmeImageUrl()
                                            + "]]>");
                    packet.a(m);
                }
                else if (mme_type.equals("audio")) {
                    // Audio carries its URL and play duration. fromMessage fills every URL slot
                    // with the same server URL, so the audio slot is the one the receiver uses.
                    m.type = "audio";
                    m.setParam(
                            "mme-audiourl",
                            msg.getMmeAudioUrl() == null ? null
                                    : "<![CDATA["
                                            + msg
                                                    .getMmeAudioUrl()
                                            + "]]>");
                      m.setParam(
                            "mme-playduration",
                            "<![CDATA["
                                    + msg.getMmePlayDuration()
                                    + "]]>");
                    packet.a(m);
                }
                else if (mme_type.equals("video")) {
                    // Video sends thumbnail, video URL, duration and size. toAttachment stores
                    // these as a video/3gp record, with 0 and -1 as fallbacks for an unparsable
                    // duration and size.
                    m.type = "video";
                    m.setParam("mme-thumburl",
                            msg.getMmeThumbUrl() == null ? null
                                    : "<![CDATA[" + msg.getMmeThumbUrl()
                                            + "]]>");

                    m
                            .setParam(
                                    "mme-videourl",
                                    msg.getMmeVideoUrl() == null ? null
                                            : "<![CDATA["
                                                    + msg
                                                            .getMmeVideoUrl()
                                                    + "]]>");
                    m.setParam(
                            "mme-playduration",
                            "<![CDATA["
                                    + msg.getMmePlayDuration()
                                    + "]]>");
                    m.setParam(
                            "mme-filesize",
                            "<![CDATA["
                                    + msg.getMmeFileSize() + "]]>");
                    packet.a(m);
                }

                else if (mme_type.equals("file")) {
                    // Unlike the other cases here, file also sends the thumbnail and wraps the
                    // size and name only when they are present, so missing values go out as null
                    // params.
                    m.type = "file";
                    m.setParam("mme-thumburl",
                            msg.getMmeThumbUrl() == null ? null
                                    : "<![CDATA[" + msg.getMmeThumbUrl()
                                            + "]]>");
                    m.setParam("mme-fileurl",
                            msg.getMmeFileUrl() == null ? null
                                    : "<![CDATA[" + msg.getMmeFileUrl()
                                            + "]]>");
                    m.setParam("mme-filesize",
                            msg.getMmeFileSize() == null ? null
                                    : "<![CDATA["
                                            + msg.getMmeFileSize() + "]]>");

                    m.setParam("mme-filename",
                            msg.getMmeFileName() == null ? null
                                    : "<![CDATA["
                                            + msg.getMmeFileName() + "]]>");
                    packet.a(m);
                }

            }
        }

        // A resource id, which fromMessage sets for wine attachments, travels in its own
        // extension. fromEnvelope reads it back from the "w" extension, and toAttachment then
        // switches the record to a wine MIME code.
        String resource_id = msg.props.get("resource-id");
        
        if (!TextUtils.isEmpty(resource_id)) {
            ResourceExtension w = new ResourceExtension();
            w.setParam("resource-id", resource_id);
            packet.a(w);
        }

        // add spec packet.
        if (msg.isAlert || !TextUtils.isEmpty(msg.getRecipients())) {
            // Example: isAlert true with no recipients gives offline true and null recipients.
            // isAlert false with a recipient list gives offline false and that list, so the
            // receiver can expand the group.
            SpecExtension spec = new SpecExtension();
            spec.offline = msg.isAlert ? true : false;
            spec.recipients = msg.getRecipients();
            packet.a(spec);
        }

        // The reward object is attached as it is. toEnvelope does not build or check it.
        if (msg.reward != null) {
            packet.a(msg.reward);
        }

        return (packet);
    }

    public static XMessage fromEnvelope(org.jivesoftware.smack.c.e packet, Context context) {
        // A null packet yields an empty XMessage rather than null, so callers always get an object
        // with a non-null props map.
        XMessage msg = new XMessage();
        if (packet != null) {
            // Called before the type is read and the extensions are inspected.
            packet.a();
            // Headline packets take the push path below. Every other type takes the final else
            // branch, which fills addressing, timing and extensions.
            org.jivesoftware.smack.c.e.b_2 type = packet.b();

            if (type.equals(org.jivesoftware.smack.c.e.b_2.headline)) {
                // 设置消息类型
                msg.setType("Headline");
                String fromStr = packet.i();
                // Only headline packets from this sender are parsed as push notifications; other
                // headlines come back with only their type set.
                if ("chat.example".equals(fromStr)) {
                    // The object returned for element "n" in namespace "sd:push:n" is used only if
                    // it is a PushNotification. Anything else leaves the message with only its
                    // Headline type, and isInternal then reports true.
                    org.jivesoftware.smack.c.g k = packet.b("n", "sd:push:n");
                    if (k != null && k instanceof PushNotification) {
                        PushNotification pn = (PushNotification) k;
                        // First chain: each app name sets at most one flag and is compared
                        // ignoring case. ad2 stores the status code as From, while news, qidian
                        // and zhifu store it as "code" and pick apt 0, 1 or 2.
                        if ("op".equalsIgnoreCase(pn.app)) {
                            msg.mIsSystemNotify = true;
                        }
                        else  if ("opa".equalsIgnoreCase(pn.app)) {
                            msg.mIsSystemAdvert = true;
                        } else if ("friend".equalsIgnoreCase(pn.app)) {
                            msg.mIsFriendNotification = true;
                        } else if ("feed".equalsIgnoreCase(pn.app)) {
                            msg.mIsFeed = true;
                        } else if ("ad2".equalsIgnoreCase(pn.app)) {
                            org.jivesoftware.smack.c.g s2 = packet.b("s", "sd:push:s");
                            if (s2 != null && s2 instanceof StatusExtension) {
                                StatusExtension s = (StatusExtension) s2;
                                // For ad2 the status code becomes the From property. No flag is
                                // set, so none of the later per-kind branches add any fields.
                                msg.setFrom(s.code);

                            }
                        } else if ("news".equalsIgnoreCase(pn.app)) {
                            msg.mIsNews = true;
                            org.jivesoftware.smack.c.g s2 = packet.b("s", "sd:push:s");
                            if (s2 != null && s2 instanceof StatusExtension) {
                                StatusExtension s = (StatusExtension) s2;
                                msg.props.put("code", s.code);
                            }
                            // The apt code chosen here selects which payload layout the news
                            // branch further down reads.
                            msg.setApt(0);
                        } else if ("qidian".equalsIgnoreCase(pn.app)) {
                            msg.mIsNews = true;
                            org.jivesoftware.smack.c.g s2 = packet.b("s", "sd:push:s");
                            if (s2 != null && s2 instanceof StatusExtension) {
                                StatusExtension s = (StatusExtension) s2;
                                msg.props.put("code", s.code);
                            }
                            msg.setApt(1);
                        } else if ("zhifu".equalsIgnoreCase(pn.app)) {
                            msg.mIsNews = true;
                            org.jivesoftware.smack.c.g s2 = packet.b("s", "sd:push:s");
                            if (s2 != null && s2 instanceof StatusExtension) {
                                StatusExtension s = (StatusExtension) s2;
                                msg.props.put("code", s.code);
                            }
                            msg.setApt(2);
                        } else if ("comment".equalsIgnoreCase(pn.app)) {
                        	msg.mIsComment = true;
                        } else if("uic".equalsIgnoreCase(pn.app)){
                        	// The uic params are copied at once, because no later per-kind branch
                        	// handles isUserInfo.
                        	msg.isUserInfo = true;
                        	msg.props.put("et", pn.getParam("et") );
                        	msg.props.put("nickname", pn.getParam("nickname") );
                        	msg.props.put("signature", pn.getParam("signature") );
                        	msg.props.put("headImgUrl", pn.getParam("headImgUrl") );
                        }else if("cardexchange".equalsIgnoreCase(pn.app)){
                        	msg.mIsCardExchange = true;
                        }
                        
                        // This chain starts a fresh if, so "follow" and the later apps are tested
                        // even after a match above. These later names are compared
                        // case-sensitively.
                        if("follow".equalsIgnoreCase(pn.app)){
                        	msg.mIsFollow = true;
                        }
                        
                        else if("web-auth-phone".equals(pn.app)){
                        	// The web, share, wine, group and facePay names follow in this second
                        	// chain; the first chain never names any of them, so none of them can
                        	// match twice.
                        	msg.isWebAuth = true;
                        	msg.props.put("ticket", pn.getParam("ticket") );
                        	msg.props.put("vcode", pn.getParam("vcode") );
                        }
                        
                        else if("web-message-sync".equals(pn.app)){
                        	msg.isWebSync = true;
                        	msg.props.put("syncMessageType", pn.getParam("syncMessageType") );
                        }
                        
                        //response of sharing phone-number 
                        else if("msshare".equals(pn.app)){
                        	msg.isShare = true;
                        	msg.props.put("sharePhone", pn.getParam("sharePhone") );
                        }
                        //response of wine events
                        else if("wine-event".equals(pn.app)){
                        	msg.isWineEvent = true;
                        }
                        //response of wine reward events
                        else if("wine-reward-event".equals(pn.app)){
                        	msg.isWineReward = true;
                        }
                        //response of group-apply
                        else if("group-apply".equals(pn.app)){
                        	// Group apply and group user pushes copy their params right here. The
                        	// later per-kind chain has no branch for them.
                        	msg.isGroupApply = true;
                        	msg.props.put("userPhone", pn.getParam("userPhone"));
                        	msg.props.put("roomJID", pn.getParam("roomJID"));
                        	msg.props.put("applyText", pn.getParam("applyText"));
                        	msg.props.put("userAvatar", pn.getParam("userAvatar"));
                        	msg.props.put("username", pn.getParam("username"));
                        	msg.props.put("userSdid", pn.getParam("userSdid"));
                        	msg.props.put("roomName", pn.getParam("roomName"));
                        	msg.props.put("roomAvatar", pn.getParam("roomAvatar"));
                        }
                        //response of group-user
                        else if("group-user".equals(pn.app)){
                        	msg.isGroupUser = true;
                        	msg.props.put("memberPhone", pn.getParam("memberPhone"));
                        	msg.props.put("roomJID", pn.getParam("roomJID"));
                        	msg.props.put("memberAvatar", pn.getParam("memberAvatar"));
                        	msg.props.put("memberName", pn.getParam("memberName"));
                        	msg.props.put("roomName", pn.getParam("roomName"));
                        	msg.props.put("roomAvatar", pn.getParam("roomAvatar"));
                        }
                        
                        else if("facePay".equals(pn.app)){
                        	msg.isFacePay = true;
                        }
                        
                        // From here on, every push is handled alike whatever its app: the
                        // notification is kept and the common params are copied, and each of them
                        // may be null.
                        msg.pushElement = pn;
                        msg.pushType = pn.app;
                        //设置展示方式
                        String displayMode = pn.display;
                        msg.props.put("display", displayMode);
                        
                        //设置是否离线消息
                        String alter = pn.alert;
                        // The alert attribute is stored as text, and isAlert keeps its default
                        // false for received pushes.
                        msg.props.put("alert", alter);
                        
                        // 设置消息ID
                        msg.setPacketId(packet.g());
                        // 设置主题
                        msg.setSubject(pn.getParam("subject"));
                        // 设置消息体
                        msg.setBody(pn.getParam("content"));
                        String showTime = pn.getParam("showTime");
                        msg.props.put("showTime", showTime);

                        String sendTime = null;

                        // The packet property wins first here. The wine branch below can later
                        // replace "sendTime" with the notification's own param.
                        if ((sendTime = (String) packet.i("sendTime")) != null) {
                            msg.setSendTime(sendTime);
                        }

                        String expireTime = pn.getParam("expireTime");
                        msg.props.put("expireTime", expireTime);

                        String id = pn.getParam("id");
                        msg.props.put("id", id);

                        // The lowercase "type" key holds the notification's type, separate from
                        // "Type", which stays "Headline". The same value is also stored as the mme
                        // type below.
                        String type_ = pn.type;
                        msg.props.put("type", type_);

                        String showCounts = pn.getParam("showCounts");
                        msg.props.put("showCounts", showCounts);

                        String displayMode_ = pn.getParam("displayMode");
                        msg.props.put("displayMode", displayMode_);

                        String showDuration = pn.getParam("showDuration");
                        msg.props.put("showDuration", showDuration);

                        String subsequentAction = pn.getParam("subsequentAction");
                        msg.props.put("subsequentAction", subsequentAction);

                        String actionParams = pn.getParam("actionParams");
                        msg.props.put("actionParams", actionParams);

                        String urlType = pn.getParam("urlType");
                        msg.props.put("urlType", urlType);

                        String order = pn.getParam("order");
                        msg.props.put("order", order);

                        String adId = pn.getParam("adId");
                        msg.props.put("adId", adId);

                        String position = pn.getParam("position");
                        msg.props.put("position", position);

                        String minVersion = pn.getParam("minVersion");
                        msg.props.put("minVersion", minVersion);

                        String maxVersion = pn.getParam("maxVersion");
                        msg.props.put("maxVersion", maxVersion);

                        String server = pn.getParam("server");
                        msg.props.put("server", server);

                        String image = pn.getParam("image");
                        msg.props.put("image", image);

                        String startTime = pn.getParam("startTime");
                        msg.props.put("startTime", startTime);

                        String endTime = pn.getParam("endTime");
                        msg.props.put("endTime", endTime);

                        String userClose = pn.getParam("userClose");
                        msg.props.put("userClose", userClose);

                        String stillDisplay = pn.getParam("stillDisplay");
                        msg.props.put("stillDisplay", stillDisplay);

                        // 设置 resource
                        msg.setResource(pn.getParam("resource"));

                        // 设置mme相关参数
                        msg.setMmeType(pn.type);

                        // Media params are copied for every push, so toAttachment can build an
                        // attachment from a push whose type is a media type.
                        msg.setMmeShortUrl(pn.getParam("mme-shorturl"));

                        msg.setMmeThumbUrl(pn.getParam("mme-thumburl"));
                        msg.setMmeImageUrl(pn.getParam("mme-imageurl"));
                        msg.setMmeAudioUrl(pn.getParam("mme-audiourl"));
                        msg.setMmeVideoUrl(pn.getParam("mme-videourl"));
                        msg.setMmePlayDuration(pn.getParam("mme-playduration"));
                        msg.setMmeFileSize(pn.getParam("mme-filesize"));
                        msg.setMmeFileName(pn.getParam("mme-filename"));
                        msg.setMmeFileUrl(pn.getParam("mme-fileurl"));
                        
                        // Advert handling needs a Context for package info and broadcasts; without
                        // one the advert fields are stored but nothing is scheduled.
                        if (context != null && msg.mIsSystemAdvert) {

                            // Throws NullPointerException if an advert arrives without a position
                            // param.
                            if (pn.getParam("position").equals("slidebar")) {
                                
                                try {
                                    msg.props.put("url", pn.getParam("url"));
                                    msg.props.put("activityName", pn.getParam("activityName"));
                                    
                                    try {

                                        // Reads this app's own package info with flag 0. The
                                        // versionCode it returns is the only value used.
                                        PackageInfo packInfo = context
                                                .getPackageManager()
                                                .getPackageInfo(
                                                        context.getPackageName(),
                                                        0);

                                        int versionCode = packInfo.versionCode;

                                        int currentVersionCode = versionCode;

                                        String minVersionStr = msg
                                                .getMinVersion();

                                        // The ad applies only when the installed versionCode lies
                                        // within [minVersion, maxVersion]; a missing bound skips
                                        // it, and a non-numeric bound is caught below as
                                        // NumberFormatException.
                                        if (!TextUtils.isEmpty(minVersionStr)
                                                && currentVersionCode >= Integer
                                                        .parseInt(minVersionStr)) {

                                            // Example: with versionCode 120, minVersion "100" and
                                            // maxVersion "150" pass. A maxVersion of "110", or an
                                            // empty bound, skips the ad silently with no error.
                                            String maxVersionStr = msg
                                                    .getMaxVersion();

                                            if (!TextUtils
                                                    .isEmpty(maxVersionStr)
                                                    && currentVersionCode <= Integer
                                                            .parseInt(maxVersionStr)) {

                                                String bannerResource = msg
                                                        .getResource();
                                                if (!TextUtils
                                                        .isEmpty(bannerResource)
                                                        && bannerResource
                                                                .equals("android")) {

                                                    // The ad is turned into JSON from the props just
                                                    // copied, so it can be stored as one preference
                                                    // string and read back from there. The order
                                                    // defaults to 0 when absent.
                                                    JSONObject gameAD = new JSONObject();

                                                    // game ad item
                                                    gameAD.accumulate("adId", msg.getAdId());
                                                    gameAD.accumulate("endTime", msg.getEndTime());
                                                    gameAD.accumulate("startTime", msg.getStartTime());
                                                    gameAD.accumulate("server", msg.getServer());
                                                    gameAD.accumulate("image", msg.getImage());
                                                    gameAD.accumulate("actionParams",msg.getActionParams());
                                                    gameAD.accumulate("content", msg.getBody());
                                                    gameAD.accumulate("position", msg.getPosition());
                                                    gameAD.accumulate("alert", msg.getAlert());
                                                    gameAD.accumulate("url", msg.getValue("url"));
                                                    gameAD.accumulate("activityName", msg.getValue("activityName"));

                                                    // get order value
                                                    if (msg.getOrder() != null) {
                                                        gameAD.accumulate(
                                                                "order",
                                                                msg.getOrder());

                                                    } else {
                                                        gameAD.accumulate(
                                                                "order", 0);
                                                    }
                                                    
                                                    // Wall-clock time is needed here because startTime
                                                    // and endTime are epoch milliseconds and the alarm
                                                    // uses RTC_WAKEUP.
                                                    long current_time_in_millis = System.currentTimeMillis();
                                                    
                                                    try {
                                                        
                                                        // getLong fails with JSONException when endTime or
                                                        // startTime is missing or not numeric, and the ad is
                                                        // then neither saved nor announced.
                                                        long endMillis = gameAD
                                                              .getLong("endTime");
                                                          long startMillis = gameAD
                                                              .getLong("startTime");
                                                          
                                                      // 如果game ad未过期则直接使用该字符串并发出广播告诉 ui有新的ad
                                                        if (current_time_in_millis <= endMillis) {
                                                            
                                                            // Saved before the start check. An ad that has not
                                                            // yet started is stored at once, while its broadcast
                                                            // waits for the alarm.
                                                            AppContext.savePreference("key_youni_game", gameAD.toString());
                                                            
                                                            Intent i = new Intent("com.quararex.youni.ACTION_YOUNI_GAME");
                                                            i.putExtra("youni_game", "youni_game");
                                                          
                                                            // broadcast now, or schedule it for the start time
                                                            if (current_time_in_millis < startMillis) {
                                                                // Example: with now 1000, start 5000 and end 9000,
                                                                // an alarm is set for 5000. Now 6000 broadcasts at
                                                                // once, and now 9500 was already excluded by the end
                                                                // check.
                                                                AlarmManager am = (AlarmManager) context
                                                                        .getSystemService(Context.ALARM_SERVICE);
                                                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                                                // PendingIntent for this intent. Because am.set
                                                                // replaces an alarm on an equal PendingIntent, at
                                                                // most one ad broadcast is scheduled at a time.
                                                                PendingIntent pendingIntent = PendingIntent
                                                                        .getBroadcast(context,
                                                                                0, i,
                                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                                                am.set(AlarmManager.RTC_WAKEUP, startMillis,
                                                                        pendingIntent);
                                                            } else if (current_time_in_millis >= startMillis
                                                                    && current_time_in_millis <= endMillis) {
                                                                        context.sendBroadcast(i);
                                                                }
                                                            // getInt throws JSONException if adId is absent or
                                                            // not numeric, which also skips the event log.
                                                            int appId = gameAD
                                                                    .getInt("adId");
                                                            // The log event runs only after the save and the
                                                            // broadcast or alarm, so an ad with a bad adId is
                                                            // still stored and announced.
                                                            String activityName = gameAD
                                                                    .getString("activityName");
                                                            String gameUrl = gameAD
                                                                    .getString("url");

                                                            
                                                          //log to count ad receive
                                                          EventLogger.logEvent(
                                                                        context,
                                                                        "youni_ad_event",
                                                                        "Receive_AD",
                                                                        "AppId=" + appId
                                                                                + " & time="
                                                                                + System.currentTimeMillis()
                                                                                + " & activityName = "
                                                                                + activityName
                                                                                + " & Url = "
                                                                                + gameUrl);
                                                          

                                                        } // end if

                                                    } catch (JSONException e3) {
                                                        // JSON errors in this block are printed and
                                                        // swallowed, so fromEnvelope still returns the
                                                        // message with all its props.
                                                        e3.printStackTrace();
                                                    }

                                                } // end if bannerResource.equals "android"

                                            } // end if version check

                                        } // end if min version check

                                    } catch (PackageManager.NameNotFoundException e2) {
                                        // A version bound that is not a number ends up here,
                                        // skipping the ad without affecting the returned message.
                                        e2.printStackTrace();
                                    } catch (NumberFormatException e2) {

                                        e2.printStackTrace();
                                    } // end try

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                } // end try

                            } else {
                                
                                try {
                                    // Non-slidebar adverts are handed to AdBannerManager with the
                                    // whole message.
                                    AdBannerManager.saveAdFromMessage(
                                            context, msg);
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }

                        } else if(msg.mIsFriendNotification||msg.mIsCardExchange){
                        	// The per-kind branches form one chain after the advert test. An
                        	// advert received without a Context matches none of them and gets no
                        	// extra fields.
                        	msg.props.put("friendName", pn.getParam("friendName") );
                        	msg.props.put("friendType", pn.getParam("friendType") );
                        	msg.props.put("friendPhone", pn.getParam("friendPhone") );
                        	msg.props.put("friendSdid", pn.getParam("friendSdid") );
                        	msg.props.put("friendInfo", pn.getParam("friendInfo") );
                        	msg.props.put("friendVersion", pn.getParam("friendVersion") );
                        	msg.props.put("headUrl", pn.getParam("headUrl") );
                        	msg.props.put("content", pn.getParam("content") );
                        	msg.props.put("mutualCount", pn.getParam("mutualCount") );
                        	msg.props.put("recommendType", pn.getParam("recommendType") );
                        	msg.props.put("validateStatus", pn.getParam("validateStatus") );
                        	
                        } else if(msg.mIsFollow){
                        	// Follow pushes also carry a ticket and an operation type, which the
                        	// friend branch does not copy.
                        	msg.props.put("friendName", pn.getParam("friendName") );
                        	msg.props.put("friendSdid", pn.getParam("friendSdid") );
                        	msg.props.put("friendInfo", pn.getParam("friendInfo") );
                        	msg.props.put("headUrl", pn.getParam("headUrl") );
                        	msg.props.put("content", pn.getParam("content") );
                        	msg.props.put("mutualCount", pn.getParam("mutualCount") );
                        	msg.props.put("ticket", pn.getParam("ticket") );
                        	
                        	msg.props.put("validateStatus", pn.getParam("validateStatus"));
                        	
                        	//for operation type
                        	msg.props.put("operationType", pn.getParam("operationType"));
                        	
                        }else if ( msg.mIsFeed ) {
                        	msg.props.put("feedType", pn.getParam("feedType") );
                        	msg.props.put("feedContent", pn.getParam("feedContent") );
                        	msg.props.put("feedNode", pn.getParam("feedNode") );
                        	msg.props.put("feedId", pn.getParam("feedId") );
                        	// feedTimestamp is filled from the notification's sendTime param. The
                        	// comment branch below reads a separate feedTimestamp param instead.
                        	msg.props.put("feedTimestamp", pn.getParam("sendTime") );
                        } else if (msg.mIsNews) {
                        	// Each apt code maps a different payload layout onto the same props
                        	// keys; "input" defaults to "0" when absent.
                        	if(msg.getApt()==0){
	                            msg.props.put("id", pn.getParam("id"));
	                            msg.props.put("channelId", pn.getParam("channelId")); 
	                            msg.props.put("channelCode", pn.getParam("channelCode"));
	                            msg.props.put("channelName", pn.getParam("channelName"));
	                            // The apt code is also stored as text, so code that reads only
	                            // props can tell the layouts apart, for example "0".
	                            msg.props.put("apt", String.valueOf(msg.getApt()));
	                            String input = pn.getParam("input");
	                            if( input == null ) {
	                            	input = "0";
	                            }
	                            msg.props.put("input", input);
	                            msg.props.put("title", pn.getParam("title"));
	                            msg.props.put("description", pn.getParam("description"));
	                            msg.props.put("enclosureUrl", pn.getParam("enclosureUrl"));
	                            msg.props.put("enclosureType", pn.getParam("enclosureType"));
	                            msg.props.put("pubDate", pn.getParam("pubDate"));
	                            msg.props.put("packageUrl", pn.getParam("packageUrl") );
	                            // 默认值
	                            msg.props.put("dtype", "0");
                        	} else if(msg.getApt() == 1){
                        		msg.props.put("id", pn.getParam("id"));
	                            msg.props.put("channelId", pn.getParam("channelId")); 
	                            msg.props.put("channelCode", pn.getParam("channelCode"));
	                            msg.props.put("channelName", pn.getParam("channelName"));
	                            msg.props.put("apt", String.valueOf(msg.getApt()));
	                            String inputStr = pn.getParam("input");
	                            if( inputStr == null ) {
	                            	inputStr = "0";
	                            }
	                            msg.props.put("input", inputStr);
	                            String newsType = pn.getParam("type");
	                            int dtype = NewsUtils.typeToCode(newsType);
	                            msg.props.put("dtype", String.valueOf(dtype));
	                            // An activity-type item takes its target from the activity param.
	                            // Other items prefer wapUrl and fall back to packageUrl, and with
	                            // neither the key is not written at all.
	                            String packageUrl = null;
	                            // Throws NullPointerException when the news item carries no type
	                            // param.
	                            if (newsType.equals(NewsUtils.typeActivity)) {
	                            	packageUrl = pn.getParam("activity");
	                            } else {
	                            	packageUrl = pn.getParam("wapUrl");
	                            	if(packageUrl == null){
	                            		packageUrl = pn.getParam("packageUrl");
	                            	}
	                            }
	                            
	                            if (packageUrl != null) {
	                            	msg.props.put("packageUrl", packageUrl);
	                            }
	                            msg.props.put("pubDate", pn.getParam("pubDate"));
	                            msg.props.put("title", pn.getParam("title"));
	                            msg.props.put("description", pn.getParam("description"));
	                            msg.props.put("enclosureUrl", pn.getParam("enclosureUrl"));
	                            msg.props.put("enclosureType", pn.getParam("enclosureType"));
	                            msg.props.put("taskId", pn.getParam("taskId"));
                        	} else if (msg.getApt() == 2) {
                        		// Layout 2 renames fields: content becomes description, goto
                        		// becomes packageUrl, icon becomes enclosureUrl, name becomes
                        		// channelName and replyTo becomes channelId.
                        		msg.props.put("pubDate", pn.getParam("pubDate"));
                        		msg.props.put("title", pn.getParam("title"));
                        		msg.props.put("description",pn.getParam("content"));
                        		msg.props.put("packageUrl", pn.getParam("goto") );
                        		msg.props.put("enclosureUrl", pn.getParam("icon") );
                        		// This overwrites the pubDate stored just above with showTime.
                        		msg.props.put("pubDate", pn.getParam("showTime"));
                        		msg.props.put("channelName", pn.getParam("name"));
                        		String newsType = pn.getParam("type");
                        		int dtype = NewsUtils.typeToCode(newsType);
	                            msg.props.put("dtype", String.valueOf(dtype));
	                            msg.props.put("channelId",  pn.getParam("replyTo"));
	                            msg.props.put("vocie_type", pn.getParam("voiceType"));
                        	}
                        	
                        } else if (msg.mIsComment) {
                        	msg.props.put("commentType", pn.getParam("commentType"));
                        	msg.props.put("commentContent", pn.getParam("commentContent"));
                        	msg.props.put("commentNode", pn.getParam("commentNode"));
                        	msg.props.put("commentId", pn.getParam("commentId"));
                        	msg.props.put("commentToNode", pn.getParam("commentToNode"));
                        	// commentTimestamp comes from the sendTime param, while the feed's own
                        	// time comes from feedTimestamp.
                        	msg.props.put("commentTimestamp", pn.getParam("sendTime"));
                        	msg.props.put("feedNode", pn.getParam("feedNode"));
                        	msg.props.put("feedId", pn.getParam("feedId"));
                        	msg.props.put("feedContent", pn.getParam("feedContent"));
                        	msg.props.put("feedTimestamp", pn.getParam("feedTimestamp"));
                        } else if (msg.isWineEvent || msg.isWineReward) {
                        	msg.props.put("eventTarget", pn.getParam("eventTarget"));
                        	msg.props.put("eventAction", pn.getParam("eventAction"));
                        	msg.props.put("eventResourceType", pn.getParam("eventResourceType"));
                        	msg.props.put("eventResourceId", pn.getParam("eventResourceId"));
                        	msg.props.put("eventSourceId", pn.getParam("eventSourceId"));
                        	msg.props.put("eventSourceName", pn.getParam("eventSourceName"));
                        	msg.props.put("eventSourcePic", pn.getParam("eventSourcePic"));
                        	// This replaces any sendTime taken from the packet property above with
                        	// the notification's own param, which may be null.
                        	msg.props.put("sendTime", pn.getParam("sendTime"));
                        	msg.props.put("eventText", pn.getParam("eventText"));
                        	msg.props.put("eventText_en", pn.getParam("eventText_en"));
                        	msg.props.put("showCount", pn.getParam("showCount"));
                        	msg.props.put("id", pn.getParam("id"));
                        }
                    }
                }
            } else {
                // 设置消息ID
                msg.setPacketId(packet.g());

                // 设置收件人
                String to = packet.h();
                // The non-headline path fills To and Language, which the headline path never sets.
                msg.setTo(to);

                // 设置语言
                msg.setLanguage(packet.f());
                // 设置消息主题
                msg.setSubject(packet.c());
                // 设置消息正文
                msg.setBody(packet.e());
                // 设置发件人
                msg.setFrom(packet.i());

                org.jivesoftware.smack.c.g ext = packet.b("delay", "urn:xmpp:delay");

                // A delay stamp marks the message as delayed and keeps the server time; otherwise
                // the local receive time is used.
                if (ext instanceof DelayExtension) {
                    DelayExtension de = (DelayExtension) ext;
                    // The stamp from the delay extension replaces the receive time, and mIsDelayed
                    // tells callers that the message is not live.
                    msg.mTimestamp = de.getTimestamp();
                    msg.mIsDelayed = true;
                } else {
                    // No delay extension, so the message is stamped with this device's current
                    // time at parsing.
                    msg.mTimestamp = new Date();
                }

                String sendTime = null;

                if ((sendTime = (String) packet.i("sendTime")) != null) {
                    msg.setSendTime(sendTime);
                }

                // mSequence stays 0 when no "t" extension is present, so 0 also means that no
                // sequence was received.
                org.jivesoftware.smack.c.g ext1 = packet.b("t", "s");

                if (ext1 instanceof TimestampExtension) {
                    TimestampExtension te = (TimestampExtension) ext1;
                    msg.mSequence = te.getStamp();
                }

                // A MessageExtension takes precedence. The push notification is consulted for
                // media only when there is none, so a packet with both keeps only the
                // MessageExtension values.
                org.jivesoftware.smack.c.g ext2 = packet.b("m", "sd:iccs:m");

                // Get InstantMessage Extension.mme
                if (ext2 != null && ext2 instanceof MessageExtension) {
                    MessageExtension me = (MessageExtension) ext2;

                    String mmetype = me.type;
                    String mmeshorturl = me.getParam("mme-shorturl");
                    String mmethumburl = me.getParam("mme-thumburl");
                    String mmeimageurl = me.getParam("mme-imageurl");
                    String mmeaudiourl = me.getParam("mme-audiourl");
                    String mmevideourl = me.getParam("mme-videourl");
                    String mmefileurl = me.getParam("mme-fileurl");
                    String mmeplayduration = me.getParam("mme-playduration");
                    String mmefilesize = me.getParam("mme-filesize");
                    String mmefilename = me.getParam("mme-filename");

                    // All ten values are stored even when null, and the mme-app key is left unset,
                    // so toAttachment treats the media as generic.
                    msg.setMmeType(mmetype);
                    msg.setMmeShortUrl(mmeshorturl);
                    msg.setMmeThumbUrl(mmethumburl);
                    msg.setMmeImageUrl(mmeimageurl);
                    msg.setMmeAudioUrl(mmeaudiourl);
                    msg.setMmeVideoUrl(mmevideourl);
                    msg.setMmeFileUrl(mmefileurl);
                    msg.setMmePlayDuration(mmeplayduration);
                    msg.setMmeFileSize(mmefilesize);
                    msg.setMmeFileName(mmefilename);
                } else {
                    // Get Notification Extension.mme
                    org.jivesoftware.smack.c.g k = packet.b("n", "sd:push:n");
                    if (k != null && k instanceof PushNotification) {
                        PushNotification pn = (PushNotification) k;

                        // Throws NullPointerException if the notification has no app.
                        if (pn.app.equals("youni")) {
                            // A "youni" notification sets media props without setting mme-app.
                            // toAttachment therefore handles it like a MessageExtension, accepting
                            // "image" as well as "img".
                            String type_ = pn.type;
                            String shorturl = pn.getParam("mme-shorturl");
                            String thumburl = pn.getParam("mme-thumburl");
                            String imageurl = pn.getParam("mme-imageurl");
                            String audiourl = pn.getParam("mme-audiourl");
                            String videourl = pn.getParam("mme-videourl");
                            String fileurl = pn.getParam("mme-fileurl");
                            String playduration = pn.getParam("mme-playduration");
                            String filesize = pn.getParam("mme-filesize");
                            String filename = pn.getParam("mme-filename");
                            msg.setMmeType(type_);
                            msg.setMmeShortUrl(shorturl);
                            msg.setMmeThumbUrl(thumburl);
                            msg.setMmeImageUrl(imageurl);
                            msg.setMmeAudioUrl(audiourl);
                            msg.setMmeVideoUrl(videourl);
                            msg.setMmeFileUrl(fileurl);
                            msg.setMmePlayDuration(playduration);
                            msg.setMmeFileSize(filesize);
                            msg.setMmeFileName(filename);
                        }
                        else if (pn.app.equals("emotion")) {
                            // The notification's own type becomes the mme type, while its "type"
                            // param becomes the emotion type. These are two separate values.
                            String type_ = pn.type;
                            String id = pn.getParam("id");
                            String name = pn.getParam("name");
                            String url = pn.getParam("url");
                            String packageId = pn.getParam("package-id");
                            String emotionType = pn.getParam("type");
                            String mmeshorturl = pn.getParam("mme-shorturl");
                            msg.setMmeType(type_);
                            // Setting mme-app to "emotion" is what makes toAttachment take its
                            // emotion path when the mme type is "text".
                            msg.setMmeApp(pn.app);
                            msg.setEmotionId(id);
                            msg.setEmotionName(name);
                            msg.setEmotionType(emotionType);
                            msg.setEmotionUrl(url);
                            msg.setEmotionPackageId(packageId);
                            msg.setMmeShortUrl(mmeshorturl);
                        }
                    }
                }

                org.jivesoftware.smack.c.g ext3 = packet
                        .b("w", "sd:push:w");

                // The resource id is read for every non-headline packet, whatever its type.
                if (ext3 != null && ext3 instanceof ResourceExtension) {
                    ResourceExtension we = (ResourceExtension) ext3;
                    msg.props.put("resource-id", we.getParam("resource-id"));
                }

                // The pay extension is kept as the same object and sent back unchanged if this
                // message is re-sent through toEnvelope.
                org.jivesoftware.smack.c.g pay = packet.b("pay", "sd:push:pay");
                if (pay instanceof PayExtension) {
                    msg.reward = (PayExtension) pay;
                }
                // 设置消息类型
                if (type.equals(org.jivesoftware.smack.c.e.b_2.chat)) {
                    // This mapping reverses the one in toEnvelope. Only chat packets also get a
                    // resource and recipients.
                    msg.setType("Chat");

                    // set client type from the sender's resource
                    String resource = null;

                    String from = packet.i();

                    if (from == null) {
                        resource = null;
                    } else {
                        // Example: "user@host/android" gives "android", while "user@host/" and
                        // "user@host" both give a null resource.
                        int id = from.lastIndexOf("/");

                        if (id == -1 || id == from.length() - 1) {

                            resource = null;
                        } else {

                            resource = from.substring(id + 1);
                        }
                    }

                    msg.setResource(resource);
                    // Only the recipients are read back from the spec extension. Its offline field
                    // does not set isAlert.
                    org.jivesoftware.smack.c.g ext4 = packet.b("spec", "urn:xmpp:spec");

                    if (ext4 instanceof SpecExtension) {
                        SpecExtension se = (SpecExtension) ext4;
                        msg.setRecipients(se.recipients);
                    }
                } else if (type.equals(org.jivesoftware.smack.c.e.b_2.groupchat)) {
                    msg.setType("Groupchat");
                } else if (type.equals(org.jivesoftware.smack.c.e.b_2.normal)) {
                    msg.setType("Normal");
                } else if (type.equals(org.jivesoftware.smack.c.e.b_2.error)) {
                    // Any other type leaves Type unset, so getType returns null.
                    msg.setType("Error");
                }
            }

        }
        return msg;
    }

    private XMessage setSendTime(String sendTime) {
        props.put("sendTime", sendTime);
        return this;
    }

    public final String getSendTime() {
        // For messages from fromMessage this is Date.toString text in the default time zone. For
        // received messages it is whatever the packet property or the notification carried.
        return props.get("sendTime");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so 0 is the right value.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; the other flags, mSequence,
        // mIsDelayed, reward and pushElement are not written and come back as defaults.
        dest.writeInt(mTimes);
        dest.writeInt(mIsSystemNotify ? 1 : 0);
        dest.writeInt(mIsSystemAdvert ? 1 : 0);

        // writeMap writes the entries. The constructor's readMap, with a null class loader, reads
        // them back, which works for String keys and values.
        dest.writeMap(props);
        dest.writeLong(mMessageStartSendTime);
        // A null timestamp comes back as null, so headline and local messages unparcel with no
        // timestamp.
        dest.writeSerializable(mTimestamp);
        dest.writeInt(isAlert ? 1 : 0);
    }

    /**
     * Used only by CREATOR, and it must read the values in writeToParcel's order.
     */
    private XMessage(Parcel in) {
        mTimes = in.readInt();
        mIsSystemNotify = (in.readInt() != 0);
        mIsSystemAdvert = (in.readInt() != 0);
        props = new HashMap<String, String>();
        // A fresh map is filled from the parcel, so props is never null after unparceling.
        in.readMap(props, null);
        mMessageStartSendTime = in.readLong();
        mTimestamp = (Date) in.readSerializable();
        // Reads the fields in the same order writeToParcel wrote them; any change to one side must
        // be made on the other.
        isAlert = (in.readInt() == 1);
    }

    @Override
    public String toString() {
        // Prints the whole props map, so the output includes message bodies and URLs.
        return "XMessage [mTimes=" + mTimes + ", mIsFriendNotification="
                + mIsFriendNotification + ", mIsCardExchange=" + mIsCardExchange
                + ", mIsSystemNotify=" + mIsSystemNotify
                + ", mIsSystemAdvert=" + mIsSystemAdvert + ", mMap=" + props
                + ", mTimestamp=" + mTimestamp + ", mMessageStartSendTime="
                + mMessageStartSendTime + "]";
    }

    /**
     * Converts a local MessageObject into an XMessage.
     * 
     * @param msgObj
     * @return
     */
    public static XMessage fromMessage(MessageObject msgObj) {
        final AttachmentRecord attachment = msgObj.getAttachment();
        // The Youni number is preferred as the recipient; the raw address is used only when that
        // number is missing, empty or a group address.
        String toYouniNumber = msgObj.getYouniNumber();
        // Group addresses and empty Youni numbers fall back to the raw address.
        if (toYouniNumber == null || toYouniNumber.length() == 0
                || MucHelper.hasMucDomain(toYouniNumber)) {
            toYouniNumber = msgObj.getAddress();
        }
        XMessage msg;
        // There are four cases, tried in order: emotion, robot recipient, plain text with no
        // attachment, and attachment. After them come shared steps for send time, alert, secretary
        // recipients and reward.
        if (msgObj.isEmotion()) {
            String id = msgObj.getYouniId();
            String subject = msgObj.getSubject();
            String body = msgObj.getBody();
            String packageId = msgObj.getLocalNumber();
            String emoId = String.valueOf(msgObj.getEmotionType());

            String emoPkgId = msgObj.getEmotionPkgId();
            String emoName = msgObj.getEmotionName();
            String emoUrl = msgObj.getEmotionUrl();

            // Arguments map by position: the local number becomes the emotion id and the emotion
            // type number becomes the emotion type, followed by the package id, the name and the
            // URL.
            msg = buildEmotion(id, toYouniNumber, body, packageId,
                    emoId, emoPkgId, emoName, emoUrl);
        } else if (NewsUtils.isRobotAddress(toYouniNumber)) {
            // A robot recipient is addressed by its numeric id, so buildEmotion appends the chat
            // domain to that id rather than to the original address.
            String robotId = String.valueOf(NewsUtils
                    .parseRobotId(toYouniNumber));
            String body = msgObj.getBody();
            // strip a trailing "(...)" suffix
            if (body != null && body.lastIndexOf(')') == body.length() - 1
                    && body.lastIndexOf('(') >= 0) {
                // Example: "hello(3)" becomes "hello", and "a(b)c(d)" becomes "a(b)c", because the
                // cut is made at the last '('.
                body = body.substring(0, body.lastIndexOf('('));
            }
            String id = msgObj.getYouniId();
            String subject = msgObj.getSubject();
            String packageId = msgObj.getLocalNumber();
            String emoId = String.valueOf(msgObj.getEmotionType());
            String emoPkgId = msgObj.getEmotionPkgId();
            String emoName = msgObj.getEmotionName();
            String emoUrl = msgObj.getEmotionUrl();

            msg = buildEmotion(id, robotId, body, packageId,
                    emoId, emoPkgId, emoName, emoUrl);

        } else if (attachment == null) {
            // Plain text message.
            final String id = msgObj.getYouniId();
            final String subject = msgObj.getSubject();
            final String body = msgObj.getBody();

            XMessage msgd = null;
            msgd = new XMessage();
            msgd.setPacketId(id);
            // A group address is sent as it is with type Groupchat. Any other recipient gets the
            // chat domain appended and type Chat, the same rule used in buildEmotion and the
            // attachment branches.
            if (MucHelper.hasMucDomain(toYouniNumber)) {
                msgd.setTo(toYouniNumber);
                msgd.setType("Groupchat");
            } else {
                String fromName = toYouniNumber;
                msgd.setTo(fromName + "@chat.example");
                msgd.setType("Chat");
            }

            // 设置语言
            msgd.setLanguage("zh-cn");
            // 设置消息正文
            msgd.setBody(body);

            msg = msgd;
        } else {
            // emotion and wine attachments leave the block early and skip the generic media fields
            attachmentCase: {
                String mmeType = attachment.getMimeType();
                // Each test is written backwards: a known constant endsWith the MIME type, so a
                // suffix such as "jpeg" also matches. Other types keep the raw MIME type as mme
                // type.
                if ("image/jpeg".endsWith(attachment.getMimeType())) {
                    // Example: "audio/amr" or "amr" both give audio, while "image/png" matches no
                    // test and reaches the generic branch with "image/png" as its mme type.
                    mmeType = "img";
                } else if ("audio/amr".endsWith(attachment.getMimeType())) {
                    mmeType = "audio";
                } else if ("video/3gp".endsWith(attachment.getMimeType())
                        || "video/mpeg4".endsWith(attachment.getMimeType())) {
                    mmeType = "video";
                } else if ("file/unknown".endsWith(attachment.getMimeType())) {
                    mmeType = "file";
                } else if (attachment.getMimeType().contains("emotion")) {
                    // The parts of the emotion file name are passed by position: part 1 as emotion
                    // id, part 2 as type and part 0 as package id, with an empty name and the
                    // server URL.
                    String[] emoticonInfo = EmotionUtils.splitEmoFileName(attachment.getFilename());
                    String id = msgObj.getYouniId();
                    String subject = msgObj.getSubject();
                    msg = buildEmotion(id, toYouniNumber, msgObj.getBody(), emoticonInfo[1],
                            emoticonInfo[2], emoticonInfo[0], "", attachment.getServerUrl());
                    break attachmentCase;
                } else if (attachment.getMimeType().contains("wine/")) {
                    // The number after "wine/" picks the mme type: 1 gives text, 2 gives img, 3
                    // gives file. Any other number keeps the full MIME type, such as "wine/4". A
                    // non-numeric suffix throws NumberFormatException out of fromMessage.
                    int type = Integer
                            .parseInt(attachment.getMimeType().replace("wine/", ""));

                    switch (type) {
                        case 1:
                            mmeType = "text";
                            break;
                        case 2:
                            mmeType = "img";
                            break;
                        case 3:
                            mmeType = "file";
                            break;
                        default:
                            break;

                    }

                    final String id = msgObj.getYouniId();

                    final String body = msgObj.getBody();
                    XMessage msgd = null;
                    msgd = new XMessage();
                    msgd.setPacketId(id);
                    if (MucHelper.hasMucDomain(toYouniNumber)) {
                        msgd.setTo(toYouniNumber);
                        msgd.setType("Groupchat");
                    } else {
                        String fromName = toYouniNumber;
                        msgd.setTo(fromName + "@chat.example");
                        msgd.setType("Chat");
                    }

                    // 设置语言
                    msgd.setLanguage("zh-cn");
                    // 设置消息正文
                    msgd.setBody(body);

                    // Wine attachments are tied to their resource id, which toEnvelope sends in
                    // its own extension and toAttachment turns back into a wine MIME code.
                    msgd.setMmeApp("youni");
                    msgd.setMmeType(mmeType);
                    msgd.props.put("resource-id",
                            attachment.getResourceId());
                    msgd.setMmeThumbUrl(attachment
                            .getThumbnailServerUrl());
                    msgd.setMmeShortUrl(attachment.getThumbnailShortUrl());
                    msgd.setMmeFileUrl(attachment.getServerUrl());
                    // For a file, the local path itself is sent as the file name, and toAttachment
                    // on the receiving side keeps only its base name.
                    if (mmeType.equals("file")) {
                        msgd.setMmeFileName(attachment
                                .getLocalPath());
                    }
                    msg = msgd;
                    break attachmentCase;
                }// end if
                // Only image, audio, video, file and unmatched MIME types reach this point,
                // because the emotion and wine branches leave the block first.
                String filename = attachment.getFilename();
                // Keeps only the part after the last slash; lastIndexOf never returns a value at
                // or past the length, so the upper check always holds.
                int position = filename.lastIndexOf("/");
                if (position >= 0 && position < filename.length()) {
                    // Example: "dir/sub/pic.jpg" becomes "pic.jpg", while a name without a slash
                    // is kept whole.
                    filename = filename.substring(position + 1);
                }
                
                final String id = msgObj.getYouniId();
                final String subject = msgObj.getSubject();
                final String body = msgObj.getBody();
                // There are three distinct URLs: the thumbnail's short URL, the thumbnail's server
                // URL and the full file's server URL, which fill the short, thumb and media slots.
                final String thumb_url = attachment.getThumbnailShortUrl();
                final String thumb_url_ = attachment.getThumbnailServerUrl();
                final String image_url = attachment.getServerUrl();
                final int duration = attachment.getPlayTimeDuration();
                final int filesize = attachment.getFileSize();

                XMessage msgd = null;
                msgd = new XMessage();
                msgd.setPacketId(id);
                if (MucHelper.hasMucDomain(toYouniNumber)) {
                    msgd.setTo(toYouniNumber);
                    msgd.setType("Groupchat");
                } else {
                    String fromName = toYouniNumber;
                    msgd.setTo(fromName + "@chat.example");
                    msgd.setType("Chat");
                }

                // 设置语言
                msgd.setLanguage("zh-cn");
                // 设置消息正文
                msgd.setBody(body);

                msgd.setMmeType(mmeType);
                msgd.setMmeApp("youni");
                msgd.setMmeShortUrl(thumb_url);
                msgd.setMmeThumbUrl(thumb_url_);
                msgd.setMmeImageUrl(image_url);
                // One server URL fills every media slot; toAttachment reads the slot matching the
                // mme type.
                msgd.setMmeAudioUrl(image_url);
                msgd.setMmeVideoUrl(image_url);
                msgd.setMmeFileUrl(image_url);
                // Numbers become decimal text. Example: a filesize of 2048 and a duration of 7 are
                // sent as "2048" and "7".
                msgd.setMmeFileSize("" + filesize);
                msgd.setMmePlayDuration("" + duration);
                msgd.setMmeFileName(filename);
                msg = msgd;
            }

        }// end if
        // Throws NullPointerException if the message has no date.
        msg.setSendTime(msgObj.getDate().toString());
        // Each branch above leaves msg non-null, so these shared steps always run on the built
        // message.
        msg.isAlert = msgObj.isYouniOffline();
        
        // Secretary messages replace the body with one built for the group recipient list.
        if (msgObj.isSecretary()) {
            // The body is replaced after the branch chosen above, so a secretary message loses any
            // body set earlier, including emotion and media messages.
            msg.setBody(GroupRecipients.buildDisplayText(msgObj, false));
            msg.setRecipients(msgObj.recipients);
        }
        
        com.quararex.youni.data.MessageExtension extension = msgObj.getOrLoadMessageExtension(4);
		if (extension != null) {
			// When an extension is found, the reward parsed from it is sent by toEnvelope as a
			// packet extension. Without one, reward stays null.
			msg.reward = RewardHelper.parseRewardPayload(extension);
		}
        return msg;
    }

    /**
     * Parameter names do not match their use: emoName is stored as the emotion id, and title
     * becomes the emotion name.
     */
    private static XMessage buildEmotion(String id, String to,
            String body, String emoName, String emoType,
            String pkgId, String title, String url) {

        XMessage msg = new XMessage();
        
        msg.setPacketId(id);
        // Uses the same addressing rule as fromMessage: a group address stays as it is with
        // Groupchat, and any other recipient gets the chat domain and Chat.
        if (MucHelper.hasMucDomain(to)) {
            msg.setTo(to);
            msg.setType("Groupchat");
        } else {
            msg.setTo(to + "@chat.example");
            msg.setType("Chat");
        }

        msg.setLanguage("zh-cn");
        msg.setBody(body);

        msg.setEmotionId(emoName);
        msg.setEmotionPackageId(pkgId);
        msg.setEmotionType(emoType);

        msg.setEmotionUrl(url);
        msg.setEmotionName(title);

        // mme-app "emotion" together with mme type "text" is the one pairing for which toEnvelope
        // attaches the emotion notification.
        msg.setMmeApp("emotion");
        msg.setMmeType("text");

        return msg;
    }

    /**
     * 把协议中的多媒体信息转成本地附件
     * 
     * @return
     */
    public final AttachmentRecord toAttachment() {
        String mme_type = null;

        String mme_app = null;

        mme_type = getMmeType();

        mme_app = getMmeApp();

        // The resource id is read first, because it both rescues a message without an mme type and
        // later overrides the MIME type.
        String resource_id = props.get("resource-id");
        
        // A message with no mme type but a resource id is treated as a text wine attachment; with
        // neither, no attachment is made.
        if (mme_type == null) {
        	if (TextUtils.isEmpty(resource_id)) {
        		return null;
        	} else {
        		mme_type = "text";
        	}
            
        }

        AttachmentRecord a = new AttachmentRecord();
        // The short URL is set for every attachment type, before the type decides the other
        // fields.
        a.setThumbnailShortUrl(getMmeShortUrl());
        if (mme_app != null) {
            // An emotion record gets MIME "emotion/<type>", which fromMessage recognises by
            // contains("emotion"), and a file name from emoFileName, which fromMessage splits with
            // splitEmoFileName.
            if (mme_app.equals("emotion")) {
                if (mme_type.equals("text")) {
                    String emotionUrl = getEmotionUrl();
                    String emotionType = getEmotionType();
                    a.setServerUrl(emotionUrl);
                    a.setMimeType("emotion/" + emotionType);
                    String filename = EmotionUtils.emoFileName(getEmotionPackageId(),
                            getEmotionId(), getEmotionType());
                    a.setFilename(filename);
                    return a;
                }
            }
        }
        
        //check if img,audio,video,file
        
        if (mme_type.equals("img") || mme_type.equals("image")) {
            // Both "img" from a MessageExtension and "image" from a push notification map to
            // image/jpeg with the thumbnail and image URLs.
            a.setMimeType("image/jpeg");
            a.setThumbnailServerUrl(getMmeThumbUrl());
            a.setServerUrl(getMmeImageUrl());
        } else if (mme_type.equals("audio")) {
            a.setMimeType("audio/amr");
            a.setServerUrl(getMmeAudioUrl());
            try {
                // A missing or bad duration becomes 0; a missing or bad size below becomes -1.
                a.setPlayTimeDuration(Integer.parseInt(getMmePlayDuration()));
            } catch (Exception e) {
                a.setPlayTimeDuration(0);
            }

        } else if (mme_type.equals("video")) {
            a.setMimeType("video/3gp");
            a.setThumbnailServerUrl(getMmeThumbUrl());
            a.setServerUrl(getMmeVideoUrl());
            try {
            	a.setPlayTimeDuration(Integer.parseInt(getMmePlayDuration()));
            } catch (Exception e) {
            	a.setPlayTimeDuration(0);
            }
            
            try {
                a.setFileSize(Integer.parseInt(getMmeFileSize()));
            } catch (Exception e) {
                a.setFileSize(-1);
            }
        } else if (mme_type.equals("text") && !TextUtils.isEmpty(resource_id)) {
            // A text resource carries no media; its mime type is set from the resource id below.
        } else if (mme_type.equals("file")) {
            // A received file keeps the MIME type that fromMessage matches back to "file".
            a.setMimeType("file/unknown");
            a.setServerUrl(getMmeFileUrl());
            // The stored name is ":<millis>:<dir>/<base>"; only the base name of the sender's file
            // name is used.
            a.setFilename(":" + System.currentTimeMillis() + ":" +AttachmentPaths.downloadsDirAlt + "/" + baseFileName(getMmeFileName()));
            try {
                a.setFileSize(Integer.parseInt(getMmeFileSize()));
            } catch (Exception e) {
                a.setFileSize(-1);
            }
        } else {
            // Any other type, such as a raw MIME type or a "text" type without a resource id,
            // gives no attachment.
            return null;
        }
        
        // Resource-backed attachments switch to wine/N codes, mirroring the parse in fromMessage:
        // 1 text, 2 img, 3 file. A "text" type reaches here only when it has a resource id.
        if (!TextUtils.isEmpty(resource_id)) {
        	// Example: mme type "img" with a resource id gives wine/2 in place of image/jpeg.
        	// Audio and video keep their own MIME types even when a resource id is present.
        	a.setResourceId(resource_id);
        	if (mme_type.equals("img")) {
        		a.setMimeType("wine/2");
        	} else if (mme_type.equals("file")) {
        		a.setMimeType("wine/3");
        	} else if (mme_type.equals("text")) {
        		a.setMimeType("wine/1");
        	}
        }

        return a;
    }

    private static String baseFileName(String name) {
        // A null name stays null, and toAttachment then builds its file name with the text "null"
        // as the base.
        if (name == null) {
            return null;
        }
        // Cuts at the last slash or backslash, so path parts from either separator style are
        // dropped.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // Example: "a/b\c.txt" gives "c.txt", and a name with no separator gives cut -1 and is
        // kept whole.
        String base = name.substring(cut + 1);
        // "." and ".." become "_" and "__" so they cannot name a directory.
        if (base.equals(".") || base.equals("..")) {
            base = base.replace('.', '_');
        }
        return base;
    }

    public final int getApt() {
        // The low byte holds the apt code set in fromEnvelope: 0 for news, 1 for qidian, 2 for
        // zhifu.
        return mAptFlags & 0xff;
    }

    /**
     * Replaces only the low 8 bits, keeping flag bits set by setAptFlag; apt must fit in 0..255 or
     * it spills into the flag bits. Example: flags 0x0300, setApt(2) gives 0x0302.
     */
    private void setApt(int apt) {
        mAptFlags = mAptFlags & 0xffffff00;
        mAptFlags = mAptFlags | apt;
    }

    /**
     * Example: setAptFlag(1) on flags 0x0002 gives 0x0102, and getAptFlag then returns 1 while
     * getApt still returns 2.
     */
    public final void setAptFlag(int flag) {
        // Flag bits live above the low apt byte; this only ORs them in, so a flag once set is
        // never cleared here.
        mAptFlags = mAptFlags | ( flag << 8 );
    }

    public final int getAptFlag() {
        // Only two flag bits are read back. Example: mAptFlags 0x0302 gives (0x03) & 3 = 3.
        return ( mAptFlags >> 8 ) & 3;
    }

    public final long getSequence() {
      // Zero unless fromEnvelope read a timestamp extension from a non-headline packet.
      return mSequence;
    }

    public final boolean isDelayedFlag() {
      return mIsDelayed;
    }

    /**
     * A headline that came without a push notification carries nothing to show: fromEnvelope only
     * set its type.
     */
    public final boolean isInternal() {
      // Also true for every message from fromMessage and for non-headline packets, since only the
      // headline path sets pushElement.
      return pushElement == null;
    }

    /** Where the content of a resource message lies: the file's address for a file, else the image's. */
    public final String getResourceUrl() {
      // Example: mme type "file" returns the mme-fileurl value, while "img", "video" or a null
      // type return the mme-imageurl value.
      return "file".equals(getMmeType()) ? getMmeFileUrl() : getMmeImageUrl();
    }
}
