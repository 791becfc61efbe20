/*
 * Click handler for a room row's photo. It opens MucSettingActivity with the room as a Parcelable
 * extra under "room".
 */
package com.quararex.youni.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.modules.muc.RoomItem;

final class RoomSettingClickListener implements View.OnClickListener {
    private final RoomItem item;
    final ContactListAdapter adapter;

    RoomSettingClickListener(ContactListAdapter adapter, RoomItem info) {
        this.adapter = adapter;
        this.item = info;
    }

    @Override
    public final void onClick(View v) {
        // Reads the adapter's package-private context when clicked, not when created.
        Intent intent = new Intent(adapter.context,
                MucSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("room", this.item);
        intent.putExtras(bundle);

        adapter.context.startActivity(intent);
    }
}
