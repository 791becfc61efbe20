/*
 * Click listener that only shows a short toast with fixed text in the outer item's context. It
 * reads and changes no message state.
 */
package com.quararex.youni.mms.ui;

import android.view.View;
import android.widget.Toast;

final class MessageListItem$4 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    MessageListItem$4(MessageListItem this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(this$0.context, "xxx", Toast.LENGTH_SHORT).show();
    }
}
