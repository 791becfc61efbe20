package com.quararex.youni.mms.ui;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

/**
 * Opens the user info page for the captured sdid and display name.
 */
final class MessageListItem$9 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final String userSdid;
    private final String name;

    MessageListItem$9(MessageListItem this$0, String userSdid, String name) {
        super();
        this.this$0 = this$0;
        this.userSdid = userSdid;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this$0.context, WineUserInfoPageActivity.class);
        intent.putExtra("user_sdid", userSdid);
        intent.putExtra("name", name);
        this$0.context.startActivity(intent);
    }
}
