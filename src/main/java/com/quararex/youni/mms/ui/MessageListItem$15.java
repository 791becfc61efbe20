/*
 * Thumbnail callback that places a loaded bitmap into the outer list item, chosen by the
 * attachment type captured at construction. It then refreshes the item's status and layout for the
 * same message.
 */
package com.quararex.youni.mms.ui;

import android.graphics.Bitmap;

import com.quararex.youni.attachment.AttachmentThumbnailLoader.ThumbnailCallback;

final class MessageListItem$15 implements ThumbnailCallback {
    final /* synthetic */ MessageListItem this$0;

    private final int type;
    private final MessageItem message;

    MessageListItem$15(MessageListItem this$0, int type, MessageItem message) {
        super();
        this.this$0 = this$0;
        this.type = type;
        this.message = message;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        // A null or recycled bitmap is ignored completely, so neither the thumbnail nor the status
        // and layout are refreshed.
        if (bitmap != null && !bitmap.isRecycled()) {
            // Types 11, 14 and 15 set a thumbnail tagged image, video or file, and type 16 updates
            // the download text instead. Any other type sets nothing but still refreshes below.
            switch (type) {
                case 11:
                    this$0.setThumbnail("image", bitmap);
                    break;
                case 14:
                    this$0.setThumbnail("video", bitmap);
                    break;
                case 15:
                    this$0.setThumbnail("file", bitmap);
                    break;
                case 16:
                    this$0.updateDownloadText(bitmap, message);
                    break;
                default:
                    break;
            }
            // Status is refreshed before layout, for every type, once the bitmap is usable.
            this$0.refreshMessageStatus(message);
            this$0.refreshMessageLayout(message);
        }
    }
}
