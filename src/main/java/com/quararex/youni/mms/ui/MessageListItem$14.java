/*
 * Click listener that starts downloading a message's content through MyTransactionService, first
 * swapping the download button for a label.
 */
package com.quararex.youni.mms.ui;

import android.content.Intent;
import android.view.View;

import com.sd.android.mms.transaction.MyTransactionService;

final class MessageListItem$14 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final MessageItem message;

    MessageListItem$14(MessageListItem this$0, MessageItem message) {
        super();
        this.this$0 = this$0;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // The label is shown and the button hidden before the service starts, so the hidden button
        // cannot be tapped again while the request runs.
        this$0.downloadLabel.setVisibility(View.VISIBLE);
        this$0.downloadButton.setVisibility(View.GONE);
        Intent localIntent = new Intent(this$0.context, MyTransactionService.class);
        // The message URI is sent as a string, and the type extra is always 1 from this listener.
        localIntent.putExtra("uri", message.messageUri.toString());
        localIntent.putExtra("type", 1);
        this$0.context.startService(localIntent);
    }
}
