/*
 * Shows a popup for incoming SMS messages collected in pendingMessages, with the most recently
 * added one and the total count. Each message arriving by intent has a type-2 recipient marker
 * stripped from its subject in the SMS provider and its type-2 MessageExtension record deleted;
 * scheduleRemind reverses this, re-marking all pending messages and storing reminder records due
 * thirty minutes later. Tapping the message opens its conversation, or the main list when the
 * pending messages span several threads; the delay button schedules a reminder and the cancel
 * button drops the shown message. Any stop finishes the screen, and onDestroy schedules a reminder
 * for the pending messages unless the user has dismissed the popup.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsRemindPopupActivity extends Activity implements View.OnClickListener {
    private TextView countView;
    private TextView timeView;
    private TextView textView;
    private List<MessageObject> pendingMessages = new ArrayList<MessageObject>();
    /**
     * Static, so shared by every instance; refreshPopup sets it to the last index and onDestroy
     * resets it to 0.
     */
    private static int currentIndex = 0;
    /**
     * Set once the user opens, delays or clears the popup; onDestroy then skips scheduling a
     * reminder.
     */
    private boolean dismissed;
    /**
     * An action_close_popup broadcast empties the list, and refreshPopup then finishes the screen.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && "action_close_popup".equals(intent.getAction())) {
                pendingMessages.clear();
                refreshPopup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = getIntent();
        // Runs before the layout is set; a close intent calls finish but the rest of onCreate
        // still runs.
        handleIntent(intent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sms_remind_popup);
        countView = (TextView) findViewById(R.id.count);
        timeView = (TextView) findViewById(R.id.time);
        textView = (TextView) findViewById(R.id.text);

        findViewById(R.id.delay_remind).setOnClickListener(this);
        findViewById(R.id.cancel_remind).setOnClickListener(this);

        // All of these views lead to the same branch in onClick, which opens the shown message's
        // conversation.
        findViewById(R.id.popup_sms_container).setOnClickListener(this);
        findViewById(R.id.popup_sms_container_layout).setOnClickListener(this);
        findViewById(R.id.popup_sms_container_scroll).setOnClickListener(this);
        findViewById(R.id.time).setOnClickListener(this);
        findViewById(R.id.text).setOnClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_close_popup");
        // Registered here and unregistered in onDestroy.
        registerReceiver(closeReceiver, filter);
        refreshPopup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
        refreshPopup();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the popup never stays in the background; onDestroy then decides
        // whether to schedule a reminder.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dismissed) {
            pendingMessages.clear();
        } else {
            scheduleRemind();
        }
        currentIndex = 0;
        unregisterReceiver(closeReceiver);
    }

    /**
     * If the close extra is present, the screen finishes only when it is true and no message is
     * handled; otherwise the serialized message is unmarked in the provider row with its id, its
     * type-2 record deleted, and it is appended so it becomes the one shown.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("close")) {
            boolean close = intent.getBooleanExtra("close", false);
            if (close) {
                finish();
            }
        } else {
            MessageObject m = (MessageObject) intent.getSerializableExtra("messageobject");
            if (m != null) {
                List<MessageObject> messages = pendingMessages;
                ContentValues values = new ContentValues();
                m.setSubject(MessageExtension.removeRecipient(m.getSubject(), 2));
                values.put("subject", m.getSubject());
                final Uri uri = SmsHelper.getSmsBaseUri(m.getMessageId());
                getContentResolver().update(uri, values, "_id=?", new String[] { Long.toString(m.getMessageId()) });
                MessageExtension.deleteByMidAndType(AppContext.getInstance(), m.getMessageId(), 2);
                messages.add(m);
            }
        }
    }

    /**
     * 清空数据并关闭activity
     */
    private void clearAndFinish() {
        pendingMessages.clear();
        finish();
    }

    /**
     * 刷新弹出框
     */
    private void refreshPopup() {
        // An empty list, for example after the close broadcast, finishes the screen.
        if (pendingMessages.size() <= 0) { /** 没有数据 */
            finish();
        } else {

            if (currentIndex < 0 || currentIndex > pendingMessages.size() - 1) { /** 索引不正确 */
                return;
            }

            /** 取最后添加的消息 */
            currentIndex = pendingMessages.size() - 1;

            // For three pending messages the index becomes 2, the newest is shown and the count
            // reads (3).
            countView.setText("(" + String.valueOf(pendingMessages.size()) + ")");

            MessageObject msg = pendingMessages.get(currentIndex);

            timeView.setText(TimeFormatter.format(msg.getDate().longValue()));
            CharSequence body = SpanFormatter.buildSnippet(this, msg.getBody(), 2);
            textView.setText(body);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case (R.id.popup_sms_container):
        case (R.id.popup_sms_container_layout):
        case (R.id.popup_sms_container_scroll):
        case (R.id.text):
        case (R.id.time):
            /** 是否打开youni的默认主消息列表 */
            boolean openSmsBox = false;
            /** 防止数据被修改 */
            if (pendingMessages.size() > 0 && currentIndex >= 0 && currentIndex <= pendingMessages.size() - 1) {
                dismissed = true;
                /** 跳转到具体的对话 */
                if (pendingMessages.size() > 1) {
                    long threadId = pendingMessages.get(0).getThreadId();
                    for (int i = 1; i < pendingMessages.size(); i++) {
                        if (threadId != pendingMessages.get(i).getThreadId()) { /** 如果pendingMessages里面存在属于两条或者几条对话的数据则打开youni主列表 */
                            openSmsBox = true;
                            break;
                        }
                    }
                }

                if (openSmsBox) {
                    Intent i = new Intent(this, YouniActivity.class);
                    i.putExtra("param_youni_index", 0);
                    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                } else {
                    final MessageObject messageObject = pendingMessages.get(currentIndex);
                    // A room jid opens the group chat for that room, a group member opens a
                    // multi-recipient chat, and anything else opens a single chat with the
                    // sender's address.
                    if (messageObject.roomJid != null) {
                        Intent intent = new Intent(this,NewMucChatActivity.class);
                        RoomItem roomItem = RoomManager.getRoom(messageObject.roomJid);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("room", roomItem);
                        bundle.putLong("threadId", messageObject.getThreadId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (messageObject.isGroupMember()) {
                        Intent intent = new Intent("com.quararex.youni.chat.group.send");
                        intent.setType("chat/multi");
                        intent.putExtra("number", messageObject.getGroupAddresses());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent("com.quararex.youni.chat.send");
                        intent.setType("chat/single");
                        intent.putExtra("number", messageObject.getAddress());
                        startActivity(intent);
                    }
                }
                clearAndFinish();
            }
            break;
        case (R.id.delay_remind):
            // Scheduling before setting dismissed means onDestroy will not schedule the same
            // messages a second time.
            scheduleRemind();
            dismissed = true;
            finish();
            break;
        case (R.id.cancel_remind):
            // With more than one message, the shown last one is dropped and the one before it is
            // displayed; with one left, all are cleared and the screen closes without a reminder.
            if (pendingMessages.size() > 1) {
                /** 取消当前显示的一条，显示下一条 */
                pendingMessages.remove(pendingMessages.size() - 1);
                currentIndex = pendingMessages.size() - 1;
                refreshPopup();
            } else {
                pendingMessages.clear();
                dismissed = true;
                finish();
            }
            break;
        }
    }

    /**
     * Copies the list first because onDestroy clears pendingMessages right after a delay; on a
     * background thread each message gets the type-2 marker added back to its subject and a record
     * whose data1 is now plus 1,800,000 ms (30 minutes), then all records are inserted together
     * and type-2 observers notified.
     */
    private void scheduleRemind() {
        final List<MessageObject> messages = new LinkedList<MessageObject>(pendingMessages);
        new Thread("set_alarm_in_sms_remind_popup") {
            @Override
            public final void run() {
                // 重新设置提醒
                long trigger = System.currentTimeMillis() + 1000 * 60 * 30;
                int size = messages.size();
                ArrayList<MessageExtension> in = new ArrayList<MessageExtension>();
                for (int i = 0; i < size; i++) {
                    MessageObject m = messages.get(i);
                    ContentValues values = new ContentValues();
                    values.put("subject", MessageExtension.addRecipient(m.getSubject(), 2));
                    final Uri uri = SmsHelper.getSmsBaseUri(m.getMessageId());
                    getContentResolver().update(uri, values, "_id=?", new String[] { Long.toString(m.getMessageId()) });
                    MessageExtension messageExtension = new MessageExtension(m.getMessageId(), m.getThreadId(), 2);
                    messageExtension.data1 = trigger;
                    in.add(messageExtension);
                }
                messages.clear();
                MessageExtension.insertAll(getApplication(), in);
                MessageExtension.notifyChanged(getApplication(), 2);
            }

        }.start();
    }

}
