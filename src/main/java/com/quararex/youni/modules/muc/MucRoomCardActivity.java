package com.quararex.youni.modules.muc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.GroupApplyActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.groupchat.GroupChatActions;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.muc.api.RoomSearchRequest;
import com.quararex.youni.modules.muc.api.RoomSearchResponse;
import com.quararex.youni.utils.AccountUtils;

/**
 * A room's card: its name, number, owner, members and description, with the way in: the chat for
 * a member, the request to join for anyone else. The room comes as a found card ("key_room_card"
 * with "key_intent_type" 2) or by its jid ("room_jid"), read from the rooms kept here or else
 * searched on the server. Opened from the room assistant ("room_assist_in"), the owner agrees to
 * or refuses the applicant ("arg_phone") whose request is the message "msgId" ("json").
 */
public class MucRoomCardActivity extends Activity implements View.OnClickListener {

    private String roomJid;
    private RoomItem room;
    private RoomCard card;

    private TextView nameView;
    private TextView numberView;
    private TextView ownerView;
    private TextView membersView;
    private TextView descView;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muc_room_card);
        nameView = (TextView) findViewById(R.id.title_text);
        numberView = (TextView) findViewById(R.id.room_number);
        ownerView = (TextView) findViewById(R.id.room_owner);
        membersView = (TextView) findViewById(R.id.room_members);
        descView = (TextView) findViewById(R.id.room_desc);
        actionButton = (Button) findViewById(R.id.room_action);
        actionButton.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent.getIntExtra("key_intent_type", 0) == 2) {
            card = (RoomCard) intent.getParcelableExtra("key_room_card");
        }
        roomJid = card != null ? card.getRoomJid() : intent.getStringExtra("room_jid");
        if (TextUtils.isEmpty(roomJid)) {
            finish();
            return;
        }
        room = RoomManager.getRoom(roomJid);
        if (intent.getBooleanExtra("room_assist_in", false) && intent.getIntExtra("status", 0) == 1) {
            findViewById(R.id.room_assist).setVisibility(View.VISIBLE);
            findViewById(R.id.room_agree).setOnClickListener(this);
            findViewById(R.id.room_refuse).setOnClickListener(this);
        }
        show();
        if (card == null) {
            searchCard();
        }
    }

    /**
     * Asks the server for the room's card, off the UI thread.
     */
    private void searchCard() {
        new Thread() {
            @Override
            public void run() {
                final RoomSearchResponse response = (RoomSearchResponse) RequestDispatcher.sendSync(
                        new RoomSearchRequest(MucHelper.getRoomId(roomJid)), MucRoomCardActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null && response.getResultCode() == 200 && response.getRoom() != null) {
                            card = response.getRoom();
                            show();
                        } else if (room == null) {
                            AppContext.showToast(R.string.muc_query_err, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }.start();
    }

    private void show() {
        numberView.setText(MucHelper.getRoomId(roomJid));
        if (card != null) {
            nameView.setText(card.getRoomName());
            ownerView.setText(card.getOwnerName());
            membersView.setText(card.getMemberCount() + "/" + card.getMemberMax());
            descView.setText(card.getRoomDesc());
        } else if (room != null) {
            nameView.setText(room.getDisplayName(this));
            ownerView.setText(room.owner);
            membersView.setText(room.getOccupantCount() + "/" + room.maxUsers);
            descView.setText(room.description);
        }
        actionButton.setText(isMember() ? "Chat" : "Join");
    }

    private boolean isMember() {
        return (room != null && room.status == 0) || (card != null && card.isMember());
    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        switch (v.getId()) {
        case R.id.room_action:
            if (isMember()) {
                Intent chat = new Intent(this, NewMucChatActivity.class);
                RoomItem chatRoom = room;
                if (chatRoom == null) {
                    chatRoom = new RoomItem();
                    chatRoom.roomJid = roomJid;
                    chatRoom.subject = card.getRoomName();
                }
                chat.putExtra("room", (Parcelable) chatRoom);
                startActivity(chat);
            } else {
                Intent apply = new Intent(this, GroupApplyActivity.class);
                apply.putExtra("jid", roomJid);
                startActivity(apply);
            }
            finish();
            break;
        case R.id.room_agree:
            GroupChatActions.ownerAgreeMember(this, roomJid, intent.getStringExtra("arg_phone"),
                    intent.getLongExtra("msgId", -1), intent.getStringExtra("json"));
            finish();
            break;
        case R.id.room_refuse:
            GroupChatActions.refuseUser(this, AccountUtils.getSelfPhoneNumber(), roomJid, true,
                    intent.getStringExtra("arg_phone"));
            finish();
            break;
        default:
            break;
        }
    }
}
