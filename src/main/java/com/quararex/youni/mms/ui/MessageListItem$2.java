package com.quararex.youni.mms.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the captured URL in whatever app handles VIEW for it.
 */
final class MessageListItem$2 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;
    private final String url;

    MessageListItem$2(MessageListItem this$0, String url) {
        super();
        this.this$0 = this$0;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW",
                                    uri);
        // A new task is needed when the context is not an Activity; otherwise
        // startActivity throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this$0.context.startActivity(intent);
    }
}
