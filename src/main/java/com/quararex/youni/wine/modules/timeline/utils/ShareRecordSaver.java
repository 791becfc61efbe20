/*
 * After an item is shared, stores one outgoing SMS record per recipient in the local message
 * store, on a background task. Each record's body is the share text built from the resource. All
 * records share a single thread id derived from the full recipient list and use the default SIM
 * returned by DualSimManager.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.Context;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.model.WineResource;

/**
 * 共享收藏后保存分享记录
 * 
 */
public final class ShareRecordSaver {

    public static void saveRecords(final String[] recipients, final WineResource wineResource, Context context,
            final int slot) {
        // Only the application context is captured, so the background work does not keep the
        // caller's context reachable.
        final Context appContext = context.getApplicationContext();
        new BackgroundTask() {
            @Override
            protected final Object doInBackground(Object... params) {
                // With a null resource nothing is stored and false is returned; onPostExecute
                // ignores the result either way.
                if (wineResource != null) {
                    // 发分享短信的分享文本
                    String url = MediaFileUtils.buildShareText(appContext, wineResource);

                    // A single thread id is computed for the whole recipient array, so every
                    // record lands in the same conversation.
                    long threadId = ChatHelper.getThreadIdForRecipients(recipients);
                    // 默认卡
                    int slotId = DualSimManager.getInstance(appContext).getDefaultSim();

                    // type存成4，消息类型为sms
                    for (String recipient : recipients) {
                        MessageObject message = new MessageObject();
                        message.setAddress(recipient);
                        message.setThreadId(threadId);
                        message.setBody(url);
                        // Each record takes its own timestamp inside the loop, so records of one
                        // share can differ by a few milliseconds.
                        message.setDate(Long.valueOf(System.currentTimeMillis()));
                        message.setType("4");
                        message.setSimId(slotId);
                        // A per-message id made by formatting the raw bits of a random double as
                        // hex.
                        message.setYouniId(Long.toHexString(Double.doubleToLongBits(Math.random())));
                        message.setMessageType("sms");
                        MessageSender.getInstance().storeMessage(message);
                    }
                    return true;
                }
                return false;
            }

            @Override
            protected final void onPostExecute(Object result) {
            }
        }.execute();
    }
}
