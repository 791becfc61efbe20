/*
 * Lists a room's occupants in a grid with a "members of maximum" count, kept current by
 * broadcasts. onCreate accepts the room only if the "room" extra is present, has occupants and has
 * a status other than 1. Otherwise it finishes before any view or receiver is set up. When the
 * network proxy is ready, it calls removeMember with the room's jid once at start. The receiver
 * updates the room from occupant, contact and whole-room broadcasts and refreshes the adapter and
 * the count; onDestroy unregisters it.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucMemberAdapter;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

public class MucMembersListActivity extends Activity implements View.OnClickListener {

    /**
     * Replaced whole on ROOM_CHANGE and changed in place on OCCUPANT_CHANGE. It stays null only
     * when the activity finished early, and then the receiver that reads it is never registered.
     */
    RoomItem room;
    private AvatarLoader avatarLoader;
    private GridView membersGrid;
    private TextView countView;

    MucMemberAdapter membersAdapter;
    ServiceProxy network = null;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.muc_members_list);
        // Starts true so that any missing intent, extras or room, or a rejected room, closes the
        // screen.
        boolean needFinish = true;
        //得到传递的数据
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                RoomItem r = (RoomItem) extras.getParcelable(
                        "room");
                if (r != null) {
                    // The proxy's removeMember has the service read the room again from the server.
                    network = ((AppContext) getApplicationContext()).getNetworkApi();
                    // The call is skipped when the proxy is absent or not ready, and this class
                    // never retries it.
                    if (network != null && network.isReady()) {
                        network.removeMember(r.roomJid);
                    }
                    if (r.getOccupants() != null && r.status != 1) {
                        room = r;
                        needFinish = false;
                    }
                }
            }
        }
        // finish() here leaves every view field, the adapter and the receiver null; onDestroy's
        // receiver check allows for that.
        if (needFinish) {
            finish();
        } else {
            //监听消息变化，用于更新群成员列表
            receiver = new BroadcastReceiver() {

                @Override
                public final void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action
                            .equals("com.quararex.youni.ACTION_XNETWORK_CONNECTED")
                            || "com.quararex.youni.ACTION_XNETWORK_DISCONNECTED"
                            .equals(action)) {
                        network = ((AppContext) getApplicationContext())
                                .getNetworkApi();
                        membersAdapter.notifyDataSetChanged();
                    } else if ("com.youni.muc.OCCUPANT_CHANGE_ACTION"
                            .equals(action)) {
                        String jid = intent
                                .getStringExtra("room_jid");
                        // Broadcasts about other rooms are ignored, and a missing or empty jid
                        // never matches.
                        if (jid != null && jid.length() != 0
                                && jid.equals(room.roomJid)) {
                            String occupants = intent
                                    .getStringExtra("room_occupants");
                            if (occupants != null) {
                                room.setOccupants(occupants);
                                membersAdapter.updateRoom(room);
                                // The count is refreshed with the adapter because the occupant
                                // list it counts has just changed.
                                showMemberCount(room);
                            }
                        }
                    } else if ("com.quararex.youni.action.CONTACTS_CHANGED"
                            .equals(action)) {
                        ArrayList<String> jids = intent
                                .getStringArrayListExtra("change_contacts");
                        if (jids != null) {
                            // The grid is redrawn only if a changed contact is a current occupant.
                            // For example, change_contacts [a, b] against occupants [c, b] matches
                            // on b and stops scanning.
                            String[] occupans = room.getOccupantList();
                            boolean matched = false;
                            for (String occupan : occupans) {
                                if (jids.contains(occupan)) {
                                    matched = true;
                                    break;
                                }
                            }
                            if (matched) {
                                membersAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if ("com.youni.muc.ROOM_CHANGE".equals(action)) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            RoomItem r = (RoomItem) extras
                                    .getParcelable("room");
                            // Only a room with occupants and the same jid is taken. The adapter
                            // and count refresh only when the occupant string or maxUsers differ;
                            // for example, maxUsers going from 50 to 100 with the same occupants
                            // still refreshes.
                            if (r != null && r.getOccupants() != null
                                    && r.roomJid.equals(room.roomJid)) {
                                if (!r.getOccupants().equals(
                                        room.getOccupants())
                                        || r.maxUsers != room.maxUsers) {
                                    membersAdapter.updateRoom(r);
                                    showMemberCount(r);
                                }
                                // The room is replaced even when nothing visible changed, so later
                                // comparisons run against the newest copy.
                                room = r;
                            }
                        }
                    }
                }
            };
            // These actions must stay in step with the branches in onReceive; an action missing
            // here is never delivered.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
            intentFilter
                    .addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
            intentFilter.addAction("com.youni.muc.OCCUPANT_CHANGE_ACTION");
            intentFilter.addAction("com.quararex.youni.action.CONTACTS_CHANGED");
            intentFilter.addAction("com.youni.muc.ROOM_CHANGE");
            registerReceiver(receiver, intentFilter);
            View backBtn = findViewById(R.id.backBtn);
            backBtn.setOnClickListener(this);
            avatarLoader = new AvatarLoader(getApplicationContext(),
                    R.drawable.muc_user_default_icon);
            ViewUtils.applyBackground(this, findViewById(R.id.scrollView),
                    R.drawable.bg_greyline);
            membersGrid = (GridView) findViewById(R.id.userGridView);
            membersAdapter = new MucMemberAdapter(this, room, avatarLoader,
                    membersGrid);
            membersGrid.setAdapter(membersAdapter);
            countView = (TextView) findViewById(R.id.userCountTv);
            // The count view must be looked up before this call. The adapter then gets the same
            // room again through updateRoom after its construction.
            showMemberCount(room);
            membersAdapter.updateRoom(room);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate finished early, so nothing was registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Formats muc_members_count with the occupant count and maxUsers; for example, 3 occupants in
     * a room of 20 passes (3, 20). It depends on countView being set in onCreate.
     */
    final void showMemberCount(RoomItem r) {
        String text = getResources().getString(R.string.muc_members_count,
                r.getOccupantList().length, r.maxUsers);
        countView.setText(text);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }
}
