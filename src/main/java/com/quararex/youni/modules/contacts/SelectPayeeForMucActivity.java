package com.quararex.youni.modules.contacts;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;

/**
 * Picks the room members to reward (NewMucChatActivity, request 1801): extra "room"; the result's
 * "recipients_numbers" holds the checked members' numbers. The user himself is not offered.
 */
public class SelectPayeeForMucActivity extends ListActivity implements View.OnClickListener {

    private final ArrayList<String> numbers = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoomItem room = (RoomItem) getIntent().getParcelableExtra("room");
        if (room == null || room.getOccupantList() == null) {
            finish();
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        String self = AccountUtils.getSelfPhoneNumber();
        for (String phone : room.getOccupantList()) {
            if (TextUtils.isEmpty(phone) || AccountUtils.isSameNumber(phone, self)) {
                continue;
            }
            numbers.add(phone);
            names.add(RoomManager.getMemberInfo(phone, false, room).getDisplayName());
        }
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(this);
        list.addFooterView(ok);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> chosen = new ArrayList<String>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < numbers.size(); i++) {
            if (checked.get(i)) {
                chosen.add(numbers.get(i));
            }
        }
        Intent data = new Intent();
        data.putExtra("recipients_numbers", chosen.toArray(new String[chosen.size()]));
        setResult(RESULT_OK, data);
        finish();
    }
}
