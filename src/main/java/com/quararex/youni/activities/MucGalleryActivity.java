/*
 * Shows a room's members in a grid that slides in from the top, and hands the caller the chosen
 * next step when it slides out. onCreate reads the room from the launching intent, builds the
 * member adapter on a shared AvatarLoader and registers one receiver. That receiver refreshes the
 * connection icon, title, occupant list and grid from broadcasts. Every exit goes through
 * exitWithOperation, which plays the slide-out animation and only then returns RESULT_OK with a
 * "next_operation" code: 0 for a dismiss or an outside tap, 1 for back, 2 for settings. onDestroy
 * undoes the receiver, loader and adapter work that onCreate started.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucMemberAdapter;
import com.quararex.youni.modules.muc.MyGridView;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;

import java.util.ArrayList;

public class MucGalleryActivity extends Activity implements
View.OnClickListener {

    /**
     * Room from the intent's "room" extra; the receiver changes it in place (occupants, subject,
     * extraData) and hands it back to the adapter.
     */
    RoomItem room;
    TextView contactNameView;
    LinearLayout detailLayout;
    Button backButton;
    MyGridView membersGrid;

    BroadcastReceiver receiver;
    MucMemberAdapter membersAdapter;
    private AvatarLoader avatarLoader;
    /**
     * Fetched again from the application context on each connectivity broadcast; updateStatusIcon
     * treats a null proxy as not ready.
     */
    private ServiceProxy network;
    private ImageView statusIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.muc_gallery_activity);

        // The caller must supply a "room" parcelable, because getDisplayName below dereferences it
        // with no null check.
        room = getIntent().getParcelableExtra("room");
        contactNameView = (TextView) findViewById(R.id.txt_contact_name);
        detailLayout = (LinearLayout) findViewById(R.id.show_muc_detail_gallery);
        membersGrid = (MyGridView) findViewById(R.id.userGridView);
        backButton = (Button) findViewById(R.id.btn_back);

        View button = findViewById(R.id.btn_muc_settings);
        button.setOnClickListener(this);

        detailLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        contactNameView.setText(room.getDisplayName(this));
        statusIcon = (ImageView) findViewById(R.id.img_status);
        // The proxy has to be loaded before updateStatusIcon, which reads this.network to choose
        // the icon's visibility.
        loadNetwork();
        updateStatusIcon();
        // The loader must exist before the adapter that takes it, and before onResume and onPause,
        // which call it without a null check.
        avatarLoader = new AvatarLoader(getApplicationContext(),
                R.drawable.muc_user_default_icon);
        membersAdapter = new MucMemberAdapter(this, room, avatarLoader,
                membersGrid);
        membersGrid.setAdapter(membersAdapter);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        membersGrid.startAnimation(anim);

        receiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter registered below admits only the five handled actions, so the action
                // is non-null here. Either connectivity change rebuilds the proxy, sets the icon
                // and redraws the grid cells.
                if (action
                        .equals("com.quararex.youni.ACTION_XNETWORK_CONNECTED")
                        || "com.quararex.youni.ACTION_XNETWORK_DISCONNECTED"
                        .equals(action)) {
                    loadNetwork();
                    updateStatusIcon();
                    membersAdapter.notifyDataSetChanged();
                } else if ("com.youni.muc.OCCUPANT_CHANGE_ACTION"
                        .equals(action)) {
                    String jid = intent
                            .getStringExtra("room_jid");
                    // Broadcasts about other rooms are ignored, and a missing or empty jid never
                    // matches.
                    if (jid != null && jid.length() != 0
                            && jid.equals(room.roomJid)) {
                        String occupants = intent
                                .getStringExtra("room_occupants");
                        if (occupants != null) {
                            // The occupant string is replaced in place, and the same room object
                            // is then pushed to the adapter so the grid rebuilds from it.
                            room.setOccupants(occupants);
                            membersAdapter.updateRoom(room);
                        }
                    }
                } else if ("com.youni.muc.ROOM_NAME_CHANGE_ACTION"
                        .equals(action)) {
                    String jid = intent
                            .getStringExtra("room_jid");
                    if (jid != null && jid.length() != 0
                            && jid.equals(room.roomJid)) {
                        String name = intent
                                .getStringExtra("room_name");
                        if (name != null) {
                            // Only the subject is stored; the title is recomputed through
                            // getDisplayName rather than set to the broadcast name directly.
                            room.subject = name;
                            contactNameView
                                    .setText(room.getDisplayName(MucGalleryActivity.this));
                        }
                        String avatarUrl = intent
                                .getStringExtra("avatar_url");
                        if (avatarUrl != null) {
                            // The avatar URL is kept in extraData only, and nothing is redrawn for
                            // it here.
                            room.extraData = avatarUrl;
                        }
                    }
                } else if ("com.quararex.youni.action.CONTACTS_CHANGED"
                        .equals(action)) {
                    ArrayList<String> jids = intent
                            .getStringArrayListExtra("change_contacts");
                    if (jids != null) {
                        // The grid is redrawn only if a changed contact is a current occupant. For
                        // example, change_contacts [a, b] against occupants [c, b] matches on b
                        // and stops scanning.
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
                }
            }
        };
        // These actions must stay in step with the branches in onReceive; an action missing here
        // is never delivered.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
        intentFilter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
        intentFilter.addAction("com.youni.muc.OCCUPANT_CHANGE_ACTION");
        intentFilter.addAction("com.youni.muc.ROOM_NAME_CHANGE_ACTION");
        intentFilter.addAction("com.quararex.youni.action.CONTACTS_CHANGED");
        registerReceiver(receiver, intentFilter);

        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
    }

    final void loadNetwork() {
        this.network = ((AppContext) getApplicationContext()).getNetworkApi();
    }

    final void updateStatusIcon() {
        if (this.network != null && this.network.isReady()) {
            this.statusIcon.setVisibility(View.VISIBLE);
        } else {
            this.statusIcon.setVisibility(View.GONE);
        }
    }

    //查看详情按钮后相应事件
    public void onClick(View v) {
        // The detail-layout case has no break: it turns off further clicks on that layout and
        // falls into the empty_view case, so both exit with operation 0.
        switch (v.getId()) {
        case (R.id.show_muc_detail_gallery): {
            detailLayout.setClickable(false);
        }
        //点击空白区退出此view
        case (R.id.empty_view): {
            exitWithOperation(0);
            break;
        }
        case (R.id.btn_muc_settings): {
            exitWithOperation(2);
            break;
        }
        case (R.id.btn_back): {
            exitWithOperation(1);
            break;
        }
        default:
            break;
        }
    }

    //添加动画效果跳转至相应页面
    private void exitWithOperation(final int operation) {

        // The same slide-out animation runs on every exit path; the grid that slid in at creation
        // plays it.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public final void onAnimationStart(Animation aa) {
            }

            // The result is set and the activity finished only when the animation ends, so the
            // caller gets next_operation after the grid has left the screen.
            public final void onAnimationEnd(Animation aa) {
                Intent result = new Intent();
                result.putExtra("next_operation", operation);
                setResult(Activity.RESULT_OK, result);
                MucGalleryActivity.this.finish();
                // A zero transition stops the system's finish animation from playing after the
                // custom slide-out.
                overridePendingTransition(0, 0);
            }

            public final void onAnimationRepeat(Animation aa) {
            }
        });
        membersGrid.startAnimation(anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These checks cover an onCreate that stopped before creating each object.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (avatarLoader != null) {
            avatarLoader.release();
        }
        if (membersAdapter != null) {
            membersAdapter.cancelKick();
        }
    }

    /**
     * 点击对话框外区域关闭对话框
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the activity does not consume, such as one outside the dialog, closes the screen
        // with operation 0 when it is lifted.
        boolean result = super.onTouchEvent(event);
        if (!result && event.getAction() == MotionEvent.ACTION_UP) {
            exitWithOperation(0);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        avatarLoader.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        avatarLoader.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key first leaves the adapter's delete mode if it is active, and the key is consumed.
        // Otherwise the key takes its default route, which skips exitWithOperation and sets no
        // result.
        if (membersAdapter != null && membersAdapter.exitDeleteMode()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
