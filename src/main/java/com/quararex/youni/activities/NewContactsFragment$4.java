package com.quararex.youni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.youni.providers.YouniContracts;

/**
 * 广播；在根据download异步，还有收藏状态改变，来重新刷新
 */
final class NewContactsFragment$4 extends BroadcastReceiver {

    final NewContactsFragment     fragment;

    NewContactsFragment$4(final NewContactsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The literal is on the left so a null action is ignored rather than throwing; any other
        // action does nothing.
        if ("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION"
                .equals(action)) {
            this.fragment.reload(false);
        } else if ("com.quararex.youni.FAVORITE_UPDATED".equals(action)) {
            // Token 1 tags this reload for the handler; only rows contacted at least once and with
            // a positive contact_id are fetched.
            this.fragment.queryHandler.startQuery(1, null,
                    YouniContracts.ContactsTable.contactsUri,
                    ContactsActivity.ContactColumns.projection,
                    "times_contacted > 0 AND contact_id > 0 ", null, null);
        }
    }
}
