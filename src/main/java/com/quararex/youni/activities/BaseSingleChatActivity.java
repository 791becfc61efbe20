/*
 * Base screen for single chats: two static handlers on the main looper, shared by every instance,
 * take messages keyed by what, read a message object or an id from the bundle, clear cached row
 * states in MessageListAdapter and pass the work to ChatHelper. Each instance keeps screenWidth
 * and screenHeight current by reading the display metrics in onCreate and again on every
 * configuration change, for subclasses to use.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact3.MessageObject;

public class BaseSingleChatActivity extends FragmentActivity {
    @SuppressWarnings("unused")
    private static final String logTag = BaseSingleChatActivity.class
            .getSimpleName();

    /**
     * 处理消息对象的状态更新、删除和重发
     */
    public static final Handler messageHandler = new Handler(
            Looper.getMainLooper()) {
        // what 0 updates state from arg1, 1 deletes, and 2 resends. Group members apply the change
        // to every id. A missing message object is ignored.
        public final void handleMessage(Message msg) {
            // The object is read before the switch for every what, so an unknown what still pays
            // for the lookup; a bundle without the key yields null.
            final MessageObject messageObject = (MessageObject) msg.getData()
                    .getSerializable("messageobject");
            switch (msg.what) {
                case 0:
                    // The new state travels in arg1, not in the bundle, so senders must set arg1
                    // for what 0.
                    int state = msg.arg1;
                    if (messageObject != null) {
                        if (!messageObject.isGroupMember()) {
                            ChatHelper.setMessageStatus(
                                    messageObject.getMessageId(),
                                    state);
                        } else {
                            // Group members pass the whole id array in one call instead of
                            // updating ids one by one.
                            ChatHelper.setMessagesStatus(
                                    messageObject.getGroupIds(),
                                    state);
                        }
                    }
                    break;

                case 1:
                    if (messageObject != null) {
                        if (!messageObject.isGroupMember()) {
                            // Row state is cleared first so the adapter does not reuse it for
                            // deleted rows.
                            MessageListAdapter.rowStates.remove(messageObject
                                    .getMessageId());
                        } else {
                            // A group member must carry a non-null id array, since its length is
                            // read without a check.
                            long[] groupIds = messageObject.getGroupIds();
                            for (int i = 0; i < groupIds.length; i++) {
                                MessageListAdapter.rowStates.remove(groupIds[i]);
                            }
                        }
                        // The delete runs after the row states are cleared, on both the single and
                        // the group path.
                        ChatHelper
                                .deleteMessage(messageObject);
                    }
                    break;

                case 2:
                    if (messageObject != null) {
                        ChatHelper
                                .resendMessage(messageObject);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 用于下载完成处理数据的回调的Handler
     */
    public static final Handler downloadHandler = new Handler(
            Looper.getMainLooper()) {
        // Runs on the main looper, so adapter refreshes here are made on the UI thread.
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // A missing id becomes -1. Only type 6 refreshes the chat list, and only when
                    // ChatActivity is in front.
                    long id = msg.getData().getLong("id", -1);
                    // Row state is dropped for every what 5 message, whatever its download type.
                    MessageListAdapter.rowStates.remove(id);
                    int downloadType = msg.getData().getInt("download_type", -1);

                    if (downloadType == 6) {
                        Activity activity = ActivityStack.getCurrentActivity();
                        if (activity != null) {
                            if (activity instanceof ChatActivity) {
                                // 强制刷新
                                ChatActivity ca = (ChatActivity) activity;
                                // The list adapter is cast, so ChatActivity must hold a
                                // MessageListAdapter there.
                                if (ca.getListAdapter() != null) {
                                    ((MessageListAdapter) ca
                                            .getListAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // id is the variable declared under case 5; a switch block shares one scope,
                    // so it is only reassigned here.
                    id = msg.getData().getLong("id", -1);
                    MessageListAdapter.rowStates.remove(id);
                    ChatHelper.onThumbnailDownloaded(id);
                    break;

                case 13:
                    id = msg.getData().getLong("id", -1);
                    MessageListAdapter.rowStates.remove(id);
                    ChatHelper.onSendError(id);
                    break;

                // Progress reuses the state update, with the percentage stored as the message
                // state.
                case 3:
                    // download progress
                    ChatHelper.setMessageStatus(msg.getData().getLong("id", -1),
                            msg.getData().getInt("percentage", -1));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Protected so subclasses can size views from the current display; both values are in pixels
     * and swap on rotation.
     */
    protected int screenWidth, screenHeight;
    protected boolean scrollEnabled = true;

    /**
     * Public and writable from other classes; this class only stores it and never reads it.
     */
    public boolean notificationsMuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Screen size is re-read because rotation swaps width and height without recreating the
     * activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Unlike onCreate, the size is read after the super call here, so the super call sees the
        // values from before the rotation.
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
