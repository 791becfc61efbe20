/*
 * Clickable span that resends a failed message from the chat screen. It hides the send tip, may
 * reset the stored SMS row's type, and then asks the ChatActivity to resend by message id.
 */
package com.quararex.youni.mms.ui;

import android.content.ContentValues;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.sms.util.SmsHelper;

final class MessageListItem$32 extends ClickableSpan {
    final /* synthetic */ MessageListItem this$0;

    private final ChatActivity activity;
    private final MessageItem message;

    MessageListItem$32(
            MessageListItem this$0,
            ChatActivity activity,
            MessageItem message) {
        super();
        this.this$0 = this$0;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(View widget) {
        // Nothing happens unless the outer item's context is a ChatActivity, and only the context
        // is checked, not the activity field.
        if (this$0.context instanceof ChatActivity) {
            this$0.sendTipView.setVisibility(View.GONE);
            // When the activity has not already handled the resend, this message's SMS row gets
            // its type column set to the string 4 before the resend.
            if (!activity.isResendHandled()) {
                ContentValues values = new ContentValues();
                values.put("type", "4");
                this$0.context.getContentResolver().update(
                        SmsHelper.getSmsUri(message.msgId),
                        values,
                        null,
                        null);
            }
            // The resend runs whether or not the row was updated, and it passes a null first
            // argument.
            activity.resendMessage(null, message.msgId, true);
        }
    }

}
