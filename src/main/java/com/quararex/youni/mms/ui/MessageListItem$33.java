/*
 * Click listener that records the message's recipients short URL as group recipients and then
 * queues a download of that same URL through the shared AttachmentDownloader.
 */
package com.quararex.youni.mms.ui;

import android.view.View;

import com.quararex.youni.attachment.upload.AttachmentDownloader;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.modules.chat.ChatHelper;

final class MessageListItem$33 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final MessageItem message;

    MessageListItem$33(MessageListItem this$0, MessageItem message) {
        super();
        this.this$0 = this$0;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // Recipients are stored before the download is queued. The download uses the message id, a
        // fixed kind of 6 and ChatHelper's secondary gesture handler.
        GroupRecipients.storeRecipients(this$0.context, message.recipientsShortUrl, "", true);
        AttachmentDownloader downloader = AttachmentDownloader.getInstance();
        downloader.enqueueDownload(message.recipientsShortUrl, message.msgId, 6,
                ChatHelper.getSecondaryGestureHandler());
    }
}
