/*
 * Builds reward (红包) messages, carries them to the background service and stores and sends them,
 * and reads them back from stored message extensions. createMessage and createGiftMessage build a
 * RewardMessage. send puts it in an Intent to YouniService under the key "reward_msg_data", and
 * handleRewardIntent reads that key back, saves a message through MessageSender, writes a type-4
 * MessageExtension holding the reward JSON and sends the message when a NetworkManager is given.
 * parseRewardPayload, attachRewardPayload and isRewardForLocalUser convert between that JSON,
 * PayExtension and MessageObject. loadBitmap decodes images and shares decoded bitmaps through the
 * static bitmapCache.
 */
package com.quararex.qp.modules.reward;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.packet.PayExtension;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包模块辅助类
 */
public final class RewardHelper {

    /**
     * 红包图片缓存
     */
    private static final ConcurrentHashMap<String, WeakReference<Bitmap>> bitmapCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();

    /**
     * 发送红包消息
     * 
     * @param rewardMsg
     *            RewardMessage红包信息
     */
    public static void send(RewardMessage rewardMsg) {
        // A null reward starts no service and has no other effect.
        if (rewardMsg == null) {
            return;
        }

        Context context = AppContext.getContext();

        // The action and the "reward_msg_data" key must match what handleRewardIntent reads. The
        // reward travels as a Serializable, so RewardMessage and RewardRecipient must stay
        // serializable.
        Intent intent = new Intent("com.quararex.youni.ACTION_SEND_REWARD_MESSAGE");
        intent.setClass(context, YouniService.class);
        intent.putExtra("is_async", true);

        Bundle data = new Bundle();
        data.putSerializable("reward_msg_data", rewardMsg);
        intent.putExtras(data);

        context.startService(intent);
    }

    /**
     * A null networkManager counts as having no connection. The message is still stored and given
     * its reward extension, but it is not sent.
     */
    public static void handleRewardIntent(Intent intent, NetworkManager networkManager) {
        // An intent without the reward extra gives null here, and the method returns before
        // anything is stored.
        RewardMessage rewardMsg = (RewardMessage) intent.getSerializableExtra("reward_msg_data");
        if (rewardMsg == null) {
            return;
        }

        Context context = AppContext.getContext();
        MessageObject message = new MessageObject();

        message.setAddress(rewardMsg.roomJid);
        message.setBody(context.getString(R.string.message_reward_muc_default_body));

        // Subject marker 4 matches the extension type 4 that every method in this class uses for
        // rewards.
        message.markSubject(4);

        message.setDate(Long.valueOf(System.currentTimeMillis()));
        message.setType("4");
        message.setSimId(DualSimManager.getInstance(context)
                .getDefaultSim());
        // The id is the hex form of the bit pattern of a random double. For example, 0.5 has bits
        // 0x3FE0000000000000, which gives "3fe0000000000000". Math.random stays in [0,1), so the
        // bits are never negative and the hex has no sign.
        message.setYouniId(Long.toHexString(Double.doubleToLongBits(Math
                .random())));
        message.setMessageType("youni");
        // 无网络连接时直接存为发送失败
        String dest = networkManager == null ? "content://sms/failed"
                : "content://sms/outbox";
        // sendToUri returns the stored message id as a string. If that string is not a number,
        // including null, parseLong throws and the method returns. The message then has no reward
        // extension and is not sent over the network.
        String id = MessageSender.getInstance().sendToUri(dest, message);
        try {
            message.setMessageId(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return;
        }
        // The extension is built only when the stored message can be reloaded, because its thread
        // id comes from that reloaded copy.
        MessageObject savedMessage = MessageSender.getInstance().loadCleanMessage(id);
        if (savedMessage != null) {
            MessageExtension ext = new MessageExtension(message.getMessageId(), 0L, 4);
            ext.data1 = message.getDate();
            ext.threadId = savedMessage.getThreadId();
            ext.data2 = rewardMsg.roomJid;
            // data3 holds the full JSON from toJson. parseRewardPayload and isRewardForLocalUser
            // parse it back.
            ext.data3 = rewardMsg.toJson();

            MessageExtension.insert(context, ext);
            message.addMessageExtension(ext);

            if (networkManager != null) {
                XMessage xml = XMessage.fromMessage(message);
                networkManager.sendMessage(xml);
            }
        }
    }

    /**
     * Returns null when the room is empty or there are no recipients. Otherwise every recipient,
     * successful or failed, gets the same amount.
     */
    public static RewardMessage createMessage(String orderId, String roomJid, String[] recipients, String[] failedRecipients, String amount) {
        if (TextUtils.isEmpty(roomJid) || recipients == null || recipients.length == 0) {
            return null;
        }
        return new RewardMessage(orderId, roomJid, recipients, failedRecipients, amount);
    }

    /**
     * Creates a gift message. The price is the amount of a single gift; the
     * amount of the message is price * giftCount.
     */
    public static RewardMessage createGiftMessage(String orderId, String roomJid, String[] recipients,
            String[] failedRecipients, long giftId, int giftCount, String price) {
        if (TextUtils.isEmpty(roomJid) || recipients == null || recipients.length == 0) {
            return null;
        }
        // BigDecimal keeps the decimal string exact. For example, price "9.90" with count 3 gives
        // "29.70". A count of 1 or less returns the price unchanged, so a non-numeric price only
        // throws when the count is above 1.
        String amount = giftCount > 1 ? new BigDecimal(price).multiply(new BigDecimal(giftCount)).toString() : price;
        RewardMessage rewardMsg = new RewardMessage(orderId, roomJid, recipients, failedRecipients, amount);
        rewardMsg.giftId = giftId;
        rewardMsg.giftCount = giftCount;
        rewardMsg.giftPrice = price;
        return rewardMsg;
    }

    /**
     * Returns null when ext or data3 is null or the JSON is invalid. The PayExtension is created
     * only after parsing succeeds.
     */
    public static PayExtension parseRewardPayload(MessageExtension ext) {
        PayExtension pay = null;
        if (ext != null && ext.data3 != null) {
            try {
                JSONObject json = new JSONObject(ext.data3);
                RewardMessage rewardMsg = new RewardMessage();
                rewardMsg.fromJson(json);
                pay = new PayExtension();
                pay.payment = rewardMsg;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return pay;
    }

    /**
     * Attach payment to message.
     * @param pay payment
     * @param rpdMessage message the payment is attached to
     */
    public static void attachRewardPayload(PayExtension pay, MessageObject rpdMessage) {
        // pay and rpdMessage must not be null, because both are dereferenced before any further
        // check.
        if (pay.payment == null) {
            return;
        }
        // The sender is always overwritten with the message address, whatever the payload carried.
        pay.payment.sender = rpdMessage.getAddress();
        MessageExtension ext = new MessageExtension();
        ext.type = 4;
        // The room is replaced only when the message has one. Otherwise the payload keeps its own
        // roomJid and ext.data2 stays unset.
        if (rpdMessage.roomJid != null) {
            pay.payment.roomJid = rpdMessage.roomJid;
            ext.data2 = rpdMessage.roomJid;
        }
        // The JSON is built after sender and room are updated, so the stored extension reflects
        // them.
        ext.data3 = pay.payment.toJson();
        rpdMessage.markSubject(4);
        rpdMessage.addMessageExtension(ext);
    }

    /**
     * Before checking, this writes the extension back with the message id, thread and date, so
     * each call inserts it through MessageExtension.insert.
     */
    public static boolean isRewardForLocalUser(MessageObject message) {
        MessageExtension ext = message.getOrLoadMessageExtension(4);
        if (ext == null) {
            return false;
        }
        ext.mid = message.getMessageId();
        ext.threadId = message.getThreadId();
        ext.data1 = message.getDate();
        MessageExtension.insert(AppContext.getContext(), ext);

        RewardMessage rewardMsg = new RewardMessage();
        try {
            JSONObject json = new JSONObject(ext.data3);
            rewardMsg.fromJson(json);
            // Matches the local phone against every recipient, including failed ones, because
            // containsPhone ignores the success flag.
            return rewardMsg.containsPhone(AccountUtils.getSelfPhoneNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加载图片，已缓存的将直接展示
     * @param imageView ImageView
     * @param filePath filePath
     */
    public static void loadBitmap(ImageView imageView, String filePath) {
        // If the weak reference has been cleared, control falls through and the file is decoded
        // again.
        if (bitmapCache.containsKey(filePath)) {
            WeakReference<Bitmap> ref = bitmapCache.get(filePath);
            if (ref != null) {
                Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    return;
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With a 240 dpi screen the bitmap is scaled by 240/480, so a 300-pixel-wide image becomes
        // 150 pixels wide. On a 480 dpi screen it stays 1:1.
        options.inDensity = 480; // 图片按480dpi解码，再缩放到屏幕密度
        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        options.inTargetDensity = dm.densityDpi;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Only successful decodes are cached. The weak reference lets the garbage collector
            // reclaim the bitmap, and the next call then decodes it again and replaces the entry.
            bitmapCache.put(filePath, new WeakReference<Bitmap>(bitmap));
        }
    }
}
