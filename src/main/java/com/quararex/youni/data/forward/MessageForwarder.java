/*
 * Turns a chat message, or a set of selected messages, into forwardable content and starts the
 * flows that send it on. The entry points for single or multiple messages (forwardMessage,
 * forwardFromAdapter, showForwardChooser) only decide whether forwarding is allowed, optionally
 * ask about prefixing the sender's name, and open ContactSelectActivity with extras describing the
 * message. The picker side then calls resolveForwardMessage or fillForwardContent, which reload
 * the stored message by id, strip link or marker segments from the body, and pick a builder by the
 * form of the message's subject number to create a ForwardResult or fill a MessageObject. The
 * "remind_forward_message_with_name" and "forward_message_with_name" UI preferences are shared by
 * every entry point and decide whether the "forward_message_name" extra is attached. The MMS
 * helpers at the end must run in order: recipients and thread id first, then persisting the draft,
 * then sending.
 */
package com.quararex.youni.data.forward;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.util.SqliteWrapper;
import com.sd.android.mms.model.MmsSession;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.storage.ResourceDao;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper class; every member is static and all state lives in the intents, preferences
 * and stored messages it reads or writes.
 */
public class MessageForwarder {
    public static final String TAG = MessageForwarder.class.getSimpleName();

    /**
     * Opens the contact picker to forward one message, first asking whether
     * to prefix the sender's name when that applies.
     */
    public static void forwardMessage(final Context context, final MessageItem messageItem, final String forwardName) {

        // Logged before any check, so a forward that the user later abandons in the picker still
        // counts as an event.
        EventLogger.logEvent(context.getApplicationContext(), "transfer_message", null);

        // "_id" and "mms" together tell the picker side which store to reload the message from;
        // resolveForwardMessage branches on this same "mms" flag.
        Intent intent = new Intent(context, ContactSelectActivity.class);
        intent.putExtra("_id", messageItem.getMessageId());
        intent.putExtra("mms", messageItem.isMms());
        // MMS forwards keep the picker off its group-chat page; SMS forwards leave that page to
        // the picker's default.
        if (messageItem.isMms()) {
            intent.putExtra("show_muc_page", false);
        }
        intent.putExtra("is_newchat", true);

        if (messageItem.isYouniFeed()) {
            intent.putExtra("is_feed", true);
        }

        // The name prompt only applies to an SMS in box 1 with no attachment (type -1) that is
        // neither a "youni名片" card, a group chat message nor a feed item; every other message goes
        // straight to the picker at the else branch.
        if (messageItem.getBoxId() == 1 && messageItem.isSms()
                && messageItem.getAttachmentType() == -1
                && !messageItem.getBody().startsWith("youni名片")
                && !messageItem.isGroupChat()
                && !messageItem.isYouniFeed()) {
            SharedPreferences prefs = ActivityStack.getUiPreferences(context);
            // The reminder flag defaults to true, so the dialog is shown until the user ticks "do
            // not remind"; after that the stored yes/no choice from "forward_message_with_name" is
            // applied silently.
            boolean bRemind = prefs.getBoolean("remind_forward_message_with_name", true);
            if (!bRemind) {
                bRemind = prefs.getBoolean("forward_message_with_name", false);
                if (!bRemind) {
                    context.startActivity(intent);
                } else {
                    intent.putExtra("forward_message_name", forwardName);
                    context.startActivity(intent);
                }
            } else {
                // 显示对话框
                final View view = View.inflate(context, R.layout.layout_dialog_forward_message_with_name, null);
                // The dialog layout supplies its own text view and "do not remind" checkbox; both
                // are final because the button and cancel listeners read them later.
                final TextView text = (TextView) view.findViewById(R.id.dialog_text);
                final CheckBox checkbox = (CheckBox) view.findViewById(R.id.check_not_remind);
                String body = messageItem.getBody();
                // The preview is cut to ten characters plus an ellipsis, so a 17-character body
                // "Hello there world" shows as "Hello ther..."; a body of ten characters or fewer
                // is shown whole.
                text.setText(context.getString(R.string.forward_message_with_name_tip, forwardName, body.length() > 10 ? body.substring(0, 10) + "..." : body));

                // The picker is launched only from the cancel listener, so the intent must be
                // fully prepared by the buttons before they cancel the dialog.
                new YNAlertDialog.Builder(context)
                    .setMessage(R.string.forward_message_with_name_dialog_title)
                    .setView(view)
                    .setPositiveButton(R.string.forward_message_with_name_dialog_yes, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // Ticking the checkbox and choosing yes stores both flags, so later
                             // forwards skip the dialog and always add the name.
                             if (checkbox.isChecked()) {
                                 final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
                                 SharedPreferences.Editor editor = prefs.edit();
                                 editor.putBoolean("remind_forward_message_with_name", false);
                                 editor.putBoolean("forward_message_with_name", true);
                                 editor.commit();
                             }
                             // The name is put on the shared intent before cancelling, because the
                             // cancel listener below starts the activity with this same intent
                             // object.
                             intent.putExtra("forward_message_name", forwardName);
                             // Cancelling rather than dismissing is what reaches the cancel
                             // listener and thus starts the picker; a plain dismiss would leave
                             // the user with no picker at all.
                             dialog.cancel();
                         }
                     })
                     .setNegativeButton(R.string.forward_message_with_name_dialog_no, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // The negative path records "do not remind, no name" when ticked and
                             // adds no extra, so the picker opens with the plain message.
                             if (checkbox.isChecked()) {
                                 final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
                                 SharedPreferences.Editor editor = prefs.edit();
                                 editor.putBoolean("remind_forward_message_with_name", false);
                                 editor.putBoolean("forward_message_with_name", false);
                                 editor.commit();
                             }
                             dialog.cancel();
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
                             // Reached for both buttons and for back or outside taps; when a
                             // button already cleared the reminder this block does nothing, so it
                             // only records "no name" for a ticked box closed without choosing.
                             if (checkbox.isChecked()) {
                                 final boolean bRemind = prefs.getBoolean("remind_forward_message_with_name", true);
                                 if (bRemind) {
                                     SharedPreferences.Editor editor = prefs.edit();
                                     editor.putBoolean("remind_forward_message_with_name", false);
                                     editor.putBoolean("forward_message_with_name", false);
                                     editor.commit();
                                 }
                             }
                             // Every way of closing the dialog ends here, so the picker always
                             // opens once, with or without the name extra.
                             context.startActivity(intent);
                         }
                     })
                     .create()
                     .show();
            }
        } else {
            // Messages that do not qualify for the name prompt open the picker without a
            // "forward_message_name" extra.
            context.startActivity(intent);
        }
    }

    // --- Chooser between forwarding to contacts or to a group chat ---

    public static void showForwardChooser(final Context context, final String smsBody, final ArrayList<String> msgIds) {
        // Builds a two-row chooser for a batch forward: row 0 targets contacts, row 1 only group
        // chats; the list order is what the click positions below rely on.
        View view = View.inflate(context, R.layout.dialog_set_back_picture_view, null);
        ListView listview = (ListView) view.findViewById(R.id.dialog_set_back_picture_view_list);
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", context.getString(R.string.menu_batch_forward));
        list.add(map);
        map = new HashMap<String, String>();
        map.put("name", context.getString(R.string.menu_batch_forward_muc));
        list.add(map);
        SimpleAdapter adapter = new SimpleAdapter(context, list, R.layout.dialog_set_back_picture_view_list_item, new String[]{"name"}, new int[]{R.id.name});
        listview.setAdapter(adapter);
        final YNAlertDialog dialog = new YNAlertDialog.Builder(context)
                .setMessage(" ").setView(view)
                .setNegativeButton(R.string.dialog_set_back_picture_cancel, null)
                .create();

        // Both rows send the same "sms_body" text and "msg_ids" list under the
        // "send_select_forward" action; row 1 differs only by "only_muc" and its title.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(context, ContactSelectActivity.class);
                        intent.setAction("com.quararex.youni.send_select_forward");
                        intent.putExtra("sms_body", smsBody);
                        intent.putExtra("msg_ids", msgIds);
                        intent.putExtra("mms", false);
                        intent.putExtra("title", context.getString(R.string.forward_multi_msg_title));
                        context.startActivity(intent);
                        // After handing off to the picker the calling chat page, when it is a
                        // ChatActivity or NewMucChatActivity, is told it is no longer busy.
                        MessageForwarder.notifyChatPage(context, false);
                        break;
                    case 1:
                        Intent mucIntent = new Intent(context, ContactSelectActivity.class);
                        mucIntent.setAction("com.quararex.youni.send_select_forward");
                        mucIntent.putExtra("only_muc", true);
                        mucIntent.putExtra("title", context.getResources().getString(R.string.muc_forward_title));
                        mucIntent.putExtra("sms_body", smsBody);
                        mucIntent.putExtra("msg_ids", msgIds);
                        mucIntent.putExtra("mms", false);
                        context.startActivity(mucIntent);
                        MessageForwarder.notifyChatPage(context, false);
                        break;
                }
                // Any row click closes the chooser; the cancel button closes it through the
                // builder with a null listener.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Forward a single selected message to contacts.
     */
    private static void forwardListItem(Context context, MessageListAdapter.SelectedMessage selectedMessage, String forwardName) {
        // Unlike forwardMessage, this never shows the name dialog: the name is added only when
        // reminders were already switched off and the stored choice is yes, for thread type 1
        // messages with a non-empty body.
        EventLogger.logEvent(context.getApplicationContext(), "transfer_message", null);
        Intent intent = new Intent(context, ContactSelectActivity.class);
        intent.putExtra("is_newchat", true);
        intent.putExtra("_id", selectedMessage.messageId);
        intent.putExtra("mms", "mms".equals(selectedMessage.transport));
        if ("mms".equals(selectedMessage.transport)) {
            intent.putExtra("show_muc_page", false);
        }
        if (selectedMessage.threadType == 1
                && !TextUtils.isEmpty(selectedMessage.body)) {
            final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
            boolean bRemind = prefs.getBoolean("remind_forward_message_with_name", true);
            if (!bRemind) {
                bRemind = prefs.getBoolean("forward_message_with_name", false);
                if (bRemind) {
                    intent.putExtra("forward_message_name", forwardName);
                }
            }
        }
        // The picker is started before the chat page is told it is no longer busy.
        context.startActivity(intent);
        MessageForwarder.notifyChatPage(context, false);
    }

    /**
     * Forward selected messages from a MessageListAdapter.
     */
    public static void forwardFromAdapter(final Context context, final MessageListAdapter adapter, final String forwardName) {
        // A non-null single selection takes the one-message path; null means zero or several
        // selected items and goes to the batch path in the else branch.
        final MessageListAdapter.SelectedMessage selectedMessage = adapter.getSingleSelectedItem();

        if (selectedMessage != null) {
            /* Single message */
            if (selectedMessage.starred) {
                // Starred items are refused outright with a toast before any transport or type
                // check.
                Toast.makeText(context, R.string.cannot_forward_feed, Toast.LENGTH_SHORT).show();
                return;
            }
            // MMS goes straight to the contact picker without the contacts/group chooser, which
            // the SMS path below offers.
            if ("mms".equals(selectedMessage.transport)) {
                forwardListItem(context, selectedMessage, forwardName);
                return;
            }

            // Only message types -1, 11 and 15 are forwarded freely, type 0 is allowed unless its
            // error code is 15, and any other type is refused; the literal 0 toast duration is
            // Toast.LENGTH_SHORT.
            switch (selectedMessage.msgType) {
                case -1:
                case 11:
                case 15:
                    break;
                case 0:
                    if (selectedMessage.errorCode == 15) {
                        Toast.makeText(
                                context,
                                R.string.forward_can_not_forward_msg,
                                0).show();
                        return;
                    }
                    break;
                default:
                    Toast.makeText(
                            context,
                            R.string.forward_can_not_forward_msg,
                            0).show();
                    return;
            }
            // Same two-row chooser as showForwardChooser, but row 0 reuses forwardListItem and row
            // 1 builds a group-only intent for this single message id.
            View view = View.inflate(context, R.layout.dialog_set_back_picture_view, null);
            ListView listview = (ListView) view.findViewById(R.id.dialog_set_back_picture_view_list);
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", context.getString(R.string.menu_batch_forward));
            list.add(map);
            map = new HashMap<String, String>();
            map.put("name", context.getString(R.string.menu_batch_forward_muc));
            list.add(map);
            SimpleAdapter simpleadapter = new SimpleAdapter(context, list, R.layout.dialog_set_back_picture_view_list_item, new String[]{
                "name"
            }, new int[]{
                R.id.name
            });
            listview.setAdapter(simpleadapter);
            final YNAlertDialog dialog = new YNAlertDialog.Builder(context)
                    .setMessage(" ")
                    .setView(view)
                    .setNegativeButton(R.string.dialog_set_back_picture_cancel, null)
                    .create();
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    switch (position) {
                        case 0:
                            MessageForwarder.forwardListItem(context, selectedMessage, forwardName);
                            break;
                        case 1:
                            // Row 1 repeats the name-extra rule of forwardListItem so a group
                            // forward gets the same prefix behaviour as a contact forward.
                            EventLogger.logEvent(context.getApplicationContext(), "transfer_message", null);
                            Intent intent = new Intent(context, ContactSelectActivity.class);
                            intent.putExtra("_id", selectedMessage.messageId);
                            intent.putExtra("is_newchat", true);
                            intent.putExtra("only_muc", true);
                            intent.putExtra("title", context.getResources().getString(R.string.muc_forward_title));
                            if (selectedMessage.threadType == 1
                                    && !TextUtils.isEmpty(selectedMessage.body)) {
                                final SharedPreferences prefs = ActivityStack.getUiPreferences(context);
                                boolean bRemind = prefs.getBoolean("remind_forward_message_with_name", true);
                                if (!bRemind) {
                                    bRemind = prefs.getBoolean("forward_message_with_name", false);
                                    if (bRemind) {
                                        intent.putExtra("forward_message_name", forwardName);
                                    }
                                }
                            }
                            context.startActivity(intent);
                            MessageForwarder.notifyChatPage(context, false);
                            break;
                    }
                    // Dismissed after either row so the chooser never stays open behind the
                    // picker.
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            /* Multi-forward */
            String preText = adapter.buildForwardText(forwardName);
            String filteredStr = preText.substring(0, 5).trim();
            ArrayList<String> uuidlist = new ArrayList<String>();
            // collectSelectedIds fills the id list and returns a filter code: 0 means nothing was
            // filtered out, while 1, 2 and 3 select which explanation the confirm dialog shows
            // below.
            int filter = adapter.collectSelectedIds(uuidlist);
            // The first five characters of the prepared text are a header, so only what follows is
            // forwarded as the SMS body.
            String smsbody = preText.substring(5);
            // With nothing filtered, the forward is refused only when both the text and the id
            // list are empty; otherwise the chooser opens directly.
            if (filter == 0) {
                if (TextUtils.isEmpty(smsbody)) {
                    if (uuidlist.isEmpty()) {
                        Toast.makeText(context, R.string.forward_no_msg,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                showForwardChooser(context, smsbody, uuidlist);
            } else {
                // A filter code outside 1 to 3 leaves the message empty, so no dialog appears and
                // nothing is forwarded.
                String message = "";
                switch (filter) {
                    case 1:
                        message = context.getString(R.string.forward_filter_mms_message);
                        break;
                    case 2:
                        message = context.getString(R.string.forward_filter_youni_message);
                        break;
                    case 3:
                        message = context.getString(R.string.forward_filter_both_message);
                        break;
                }
                if (!TextUtils.isEmpty(message)) {
                    new YNAlertDialog.Builder(context)
                        .setMessage(R.string.operation_title)
                        .setTitle(message)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Even after confirming, the same emptiness check runs, because
                                // the filtered-out items may have been the whole selection.
                                if (TextUtils.isEmpty(smsbody) && (uuidlist == null || uuidlist.isEmpty())) {
                                    Toast.makeText(context, R.string.forward_no_msg,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                showForwardChooser(context, smsbody, uuidlist);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                }
            }
        }
    }

    /**
     * Clears or sets the busy state only on the two chat activity types; any other context is
     * ignored, so callers can pass any Context.
     */
    static void notifyChatPage(Context context, boolean busy) {
        if (context instanceof ChatActivity) {
            ChatActivity activity = ((ChatActivity) context);
            activity.setBusy(busy);
        } else if (context instanceof NewMucChatActivity) {
            ((NewMucChatActivity) context).setBusy(busy);
        }
    }

    // --- Builds the content to forward for the message with the given id ---

    public static ForwardResult resolveForwardMessage(Context context, Intent intent, long id, PduPersister sender) {
        ForwardResult result;
        // The "mms" extra chooses the store: false reloads the SMS-style message through
        // MessageSender, true loads the PDU from the MMS provider with the given id.
        if (!intent.getExtras().getBoolean("mms")) {

            MessageSender messageSender = MessageSender.getInstance();
            // A message that can no longer be loaded yields null, which callers must treat as
            // "nothing to forward".
            MessageObject smsmsg = messageSender.loadCleanMessage(Long.toString(id));

            if (smsmsg == null) {
                return null;
            }

            String origBody = smsmsg.getBody();
            // When the body splits into exactly two parts, only the first part is kept, dropping
            // the recipients section before any further parsing.
            String[] numbers = GroupRecipients.splitRecipientsFromBody(origBody);
            if (numbers != null && numbers.length == 2) {
                /* Remove the recipients */
                origBody = numbers[0];
            }
            // body is the display text handed to attachment builders, while forwardBody is the
            // text sent for plain messages; they start equal and diverge below.
            String body = origBody;
            String forwardBody = origBody;
            if (!TextUtils.isEmpty(origBody)) {
                // startMark points just after the opening mark and endMark at the closing mark;
                // the spaced variants add one so endMark also lands on the closing character.
                int startMark = 0;
                int endMark = 0;
                boolean newFormat = false;
                // A link header wrapped in brackets, or else a part enclosed in two '\0' characters
                if (origBody.startsWith("[http://links.example/")) {
                    startMark = origBody.indexOf("[http://links.example/") + 1;
                    endMark = origBody.indexOf("]");
                    newFormat = true;
                } else if (origBody.startsWith("[ http://links.example/")) {
                    startMark = origBody.indexOf("[ http://links.example/") + 1;
                    endMark = origBody.indexOf(" ]") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("<http://links.example/")) {
                    startMark = origBody.indexOf("<http://links.example/") + 1;
                    endMark = origBody.indexOf(">");
                    newFormat = true;
                } else if (origBody.startsWith("< http://links.example/")) {
                    startMark = origBody.indexOf("< http://links.example/") + 1;
                    endMark = origBody.indexOf(" >") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("{http://links.example/")) {
                    startMark = origBody.indexOf("{http://links.example/") + 1;
                    endMark = origBody.indexOf("}");
                    newFormat = true;
                } else if (origBody.startsWith("{ http://links.example/")) {
                    startMark = origBody.indexOf("{ http://links.example/") + 1;
                    endMark = origBody.indexOf(" }") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("(http://links.example/")) {
                    startMark = origBody.indexOf("(http://links.example/") + 1;
                    endMark = origBody.indexOf(")");
                    newFormat = true;
                } else if (origBody.startsWith("( http://links.example/")) {
                    startMark = origBody.indexOf("( http://links.example/") + 1;
                    endMark = origBody.indexOf(" )") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("|http://links.example/")) {
                    startMark = origBody.indexOf("|http://links.example/") + 1;
                    endMark = origBody.indexOf(" |") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("| http://links.example/")) {
                    startMark = origBody.indexOf("| http://links.example/") + 1;
                    endMark = origBody.indexOf(" |") + 1;
                    newFormat = true;
                } else if (origBody.startsWith("T http://links.example/")) {
                    startMark = origBody.indexOf("T http://links.example/") + 1;
                    endMark = origBody.indexOf(" T") + 1;
                    newFormat = true;
                } else {
                    // Without a link header, the segment between the first two '\0' characters is
                    // treated as hidden; if there is no '\0' both indexes are -1 and the check
                    // below fails.
                    startMark = origBody.indexOf(0);
                    endMark = origBody.indexOf(0, startMark + 1);
                }
                // A missing closing mark or an empty span leaves body and forwardBody untouched,
                // apart from the optional name prefix in the final else branch.
                if (startMark != -1 && endMark != -1 && endMark > startMark) {
                    if (newFormat) {
                        body = origBody.substring(0, startMark - 1) + origBody.substring(endMark + 1);
                        // Cut off everything from the last '('
                        int pos1 = body.lastIndexOf("(");
                        // Continuing the example, the last '(' sits at 3, so body becomes "hi "; a
                        // '(' at index 0 empties body and no '(' leaves it as is.
                        if (pos1 > 0) {
                            body = body.substring(0, pos1);
                        } else if (pos1 != -1) {
                            body = "";
                        }
                    } else {
                        // For "a\0meta\0b", startMark is 1 and endMark 6, so forwardBody becomes
                        // "ab"; the name, when present, is then prefixed as "[name]ab".
                        forwardBody = origBody.substring(0, startMark) + origBody.substring(endMark + 1, origBody.length());
                        String name = intent.getStringExtra("forward_message_name");
                        if (!TextUtils.isEmpty(name)) {
                            forwardBody = "[" + name + "]" + forwardBody;
                        }
                    }
                } else {
                    // Bodies with no marked segment still get the "[name]" prefix when the picker
                    // passed a name, while the link-header branch never adds one.
                    String name = intent.getStringExtra("forward_message_name");
                    if (!TextUtils.isEmpty(name)) {
                        forwardBody = "[" + name + "]" + origBody;
                    } else {
                        forwardBody = origBody;
                    }
                }
            }

            // Map messages are forwarded as their text alone and skip every attachment check.
            if (AttachmentHelper.isMapMessage(forwardBody)) {
                result = new ForwardResult(forwardBody);
            } else {

                // The subject number holds the attachment descriptor; the first matching check
                // wins, so the order decides how a name that matches several patterns is treated.
                String smsnum = smsmsg.getSubjectNumber();
                if (smsnum != null) {
                    // Each attachment builder receives body, the link-stripped text, as the
                    // caption and may return null after showing a "can not forward" toast.
                    if (AttachmentHelper.isFileIdMessage(smsnum)) {
                        return forwardUriAttachment(context, smsnum, body);
                    } else if (AttachmentHelper.isJpegFile(smsnum)) {
                        return forwardImage(context, smsnum, body);
                    } else if (AttachmentHelper.isAudioFile(smsnum)) {
                        return forwardIndexedAttachment(context, smsnum, body);
                    } else if (AttachmentHelper.isVideoFile(smsnum)) {
                        return forwardVideo(context, smsnum, body);
                    } else if (AttachmentHelper.isTextFile(smsnum)) {
                        // A text file outside the text directory does not return here and falls
                        // through to the plain-body handling below.
                        if (FileUtils2.isFileInDir(smsnum, AttachmentPaths.textDir)) {
                            String textBody = AttachmentHelper.getFullDisplayText(smsnum);
                            return new ForwardResult(textBody);
                        }
                    } else if (AttachmentHelper.isEmoticonFile(smsnum)) {
                        return buildLocalImageResult(smsnum, body);
                    } else if (AttachmentHelper.hasResourceId(smsnum)) {
                        return resolveWineResource(context, smsnum, origBody);
                    }
                }

                // "youni名片" cards are forwarded with the stripped body; everything else uses
                // forwardBody with its optional name prefix.
                if (body.startsWith("youni名片")) {
                    result = new ForwardResult(body);
                } else {
                    result = new ForwardResult(forwardBody);
                }
            }
        } else {
            try {
                // The loaded PDU body is copied into a new MmsSession so the forwarded message
                // does not share parts with the stored one.
                MmsSession dlMms = MmsSession.createFromBody(context,
                        MmsSession.createFromBody(context,
                                ((MultimediaMessagePdu) sender
                                        .load(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id)))
                                        .getBody()).copyBody(context));
                int type = MmsUtils.getSlideshowType(dlMms);
                // A slideshow type of -1 is mapped to 0, so both it and 0 give a null result; only
                // positive types are forwarded.
                type = type == -1 ? 0 : type;
                if (type > 0) {
                    result = new ForwardResult(dlMms);
                } else {
                    result = null;
                }
            } catch (MmsException e) {
                // A provider load failure is logged and turned into a null result rather than
                // thrown to the caller.
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Carries one kind of forward content: text alone, text plus an attachment record, an MMS
     * session, or text plus a wine resource; the constructor used decides which fields are set.
     */
    public static final class ForwardResult {
        public String text = null;
        public AttachmentRecord attachment = null;
        public MmsSession mmsMessage = null;
        public WineResource wineResource = null;
        /**
         * Set only by the wine constructor, and set even when the resource passed is null, so
         * callers need a null check on wineResource as well.
         */
        public boolean isWineResource = false;

        public ForwardResult(MmsSession message) {
            mmsMessage = message;
        }

        public ForwardResult(String mt, AttachmentRecord attachment) {
            text = mt;
            this.attachment = attachment;
        }

        /**
         * resolveWineResource may pass a null resource here when neither lookup found one.
         */
        public ForwardResult(String mt, WineResource resource) {
            text = mt;
            wineResource = resource;
            isWineResource = true;
        }
        public ForwardResult(String mt) {
            text = mt;
        }
    }

    /**
     * The filename argument is JSON text; its "resource_id" is looked up first in ResourceDao and,
     * failing that, rebuilt from the stored attachment record for the same name.
     */
    public static ForwardResult resolveWineResource(Context context, String filename, String origBody) {
        String resid = null;
        try {
            // Bad JSON or a missing key only logs and leaves resid null, which skips both lookups
            // and yields a null resource.
            JSONObject jobj = new JSONObject(filename);
            resid = jobj.getString("resource_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WineResource resource = null;
        if (!TextUtils.isEmpty(resid)) {
            resource = ResourceDao.queryResource(context, resid);
            // The fallback rebuilds a minimal resource with a single media entry holding the
            // attachment's server and thumbnail URLs.
            if (resource == null) {
                AttachmentRecord record = AttachmentDao.findByFilename(context, filename);
                if (record != null) {
                    resource = new WineResource();
                    // The type comes from the mime type after removing "wine/", so "wine/3" gives
                    // 3; a non-numeric remainder makes parseInt throw.
                    resource.type = Integer.parseInt(record.getMimeType().replace("wine/", ""));
                    resource.resourceId = record.getResourceId();
                    resource.medias = new ArrayList<WineMedia>();
                    WineMedia media = new WineMedia();
                    media.contentResourceUrl = record.getServerUrl();
                    media.contentThumbnailUrl = record.getThumbnailServerUrl();
                    resource.medias.add(media);
                }
            }
        }
        return new ForwardResult(origBody, resource);
    }

    /**
     * Builds an emoticon attachment from a local file without decoding pixels; this path never
     * returns null, so callers may use the result directly.
     */
    private static ForwardResult buildLocalImageResult(String smsnum, String body) {
        final String path = AttachmentPaths.emotionDir
                + File.separator + smsnum;
        final AttachmentRecord attachment = new AttachmentRecord();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight; if the file cannot
        // be decoded the documented result is a width of -1, which is stored as is.
        BitmapFactory.decodeFile(path, opts);
        attachment.setImageHeight(opts.outHeight);
        attachment.setImageWidth(opts.outWidth);
        attachment.setFilename(smsnum);
        attachment.setFileSize((int) FileUtils2.getFileSize(path));
        final String[] emocodes = EmotionUtils
                .splitEmoFileName(smsnum);
        // The mime type is set only when the emoticon name splits into three parts, using the
        // third as its subtype; otherwise it is left unset.
        if (emocodes.length == 3) {
            attachment.setMimeType("emotion/" + emocodes[2]);
        }
        return new ForwardResult(body, attachment);
    }

    /**
     * Prefers the stored record's server URLs when the image was already uploaded; otherwise it
     * reloads the bitmap, from the thumbnail directory first and then the full image directory,
     * and creates a new image attachment.
     */
    private static ForwardResult forwardImage(final Context context, String filename, final String body) {
        Bitmap bitmap;
        final AttachmentRecord olda = AttachmentDao.findByFilename(context, filename);
        AttachmentRecord attachment = null;
        if (olda != null && olda.getServerUrl() != null) {
            try {
                attachment = AttachmentHelper.createImageAttachmentFromFile(
                        context,
                        olda.getImageHeight(),
                        olda.getImageWidth(),
                        filename, olda.getServerUrl(), olda.getThumbnailServerUrl());
            } catch (AttachmentException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapUtils2
                    .loadBitmapFile(filename, AttachmentPaths.thumbnailDir);
            if (bitmap == null) {
                bitmap = BitmapUtils2
                        .loadBitmapFile(filename, AttachmentPaths.attachmentImageDir);
            }
            try {
                attachment = AttachmentHelper.createImageAttachment(context,
                        bitmap);
            } catch (AttachmentException e) {
                e.printStackTrace();
            }
        }
        // Any builder failure ends here: a toast is posted through runOnUiThread when the context
        // is an Activity, and null is returned so callers abort the forward.
        if (attachment == null) {
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.can_not_forward, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
        return new ForwardResult(body, attachment);
    }

    /**
     * Reads a duration from the file name, then reuses the server URL when the audio was uploaded
     * or else builds the attachment from the local file.
     */
    private static ForwardResult forwardIndexedAttachment(final Context context, String filename, final String body) {
        AttachmentRecord attachment;
        int duration = 0;
        int sepIdx = filename.lastIndexOf('_');
        int len = filename.length();
        // The duration is the text between the last '_' and the final five characters:
        // "rec_15.3gpp" (length 11, '_' at 3) gives 15; no '_' or an empty span gives 0, and
        // non-digit text there makes parseInt throw.
        duration = (sepIdx == -1 || sepIdx + 1 >= len - 5) ? 0
                : Integer.parseInt(filename.substring(sepIdx + 1, len - 5));
        final AttachmentRecord olda = AttachmentDao.findByFilename(context,
                filename);
        if (olda != null && olda.getServerUrl() != null) {
            try {
                attachment = AttachmentHelper.createAudioAttachment(context,
                        duration, filename, olda.getServerUrl());
            } catch (AttachmentException e) {
                e.printStackTrace();
                attachment = null;
            }
        } else {
            try {
                attachment = AttachmentHelper.createAudioAttachmentFromFile(context,
                        duration, filename);
            } catch (AttachmentException e) {
                e.printStackTrace();
                attachment = null;
            }
        }
        // A null attachment from either branch shows the same toast and returns null, matching
        // forwardImage.
        if (attachment == null) {
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.can_not_forward, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
        return new ForwardResult(body, attachment);
    }

    /**
     * Same duration rule as forwardIndexedAttachment; reuse of the uploaded video needs both a
     * server URL and a thumbnail URL, otherwise local files are used.
     */
    private static ForwardResult forwardVideo(final Context context, String filename, final String body) {
        int duration = 0;
        int sepIdx = filename.lastIndexOf('_');
        int len = filename.length();
        duration = (sepIdx == -1 || sepIdx + 1 >= len - 5) ? 0
                : Integer.parseInt(filename.substring(sepIdx + 1, len - 5));
        AttachmentRecord attachment;
        final AttachmentRecord olda = AttachmentDao.findByFilename(context,
                filename);
        if (olda != null && olda.getServerUrl() != null && olda.getThumbnailServerUrl() != null) {
            try {
                attachment = AttachmentHelper.createVideoAttachment(context,
                        duration, filename, olda.getServerUrl(), olda.getThumbnailServerUrl());
            } catch (AttachmentException e) {
                e.printStackTrace();
                attachment = null;
            }
        } else {
            // The current time in milliseconds names the copies, so the video and its ".jpg"
            // companion are duplicated in the video directory under one shared timestamp.
            long newfilename = System.currentTimeMillis();
            if (filename.endsWith(".3gp")) {
                FileUtils2.copyFile(filename,
                        AttachmentPaths.videoDir,
                        newfilename + ".3gp", AttachmentPaths.videoDir);
                FileUtils2.copyFile(filename.replace("3gp", "jpg"),
                        AttachmentPaths.videoDir, newfilename + ".jpg",
                        AttachmentPaths.videoDir);
            } else {
                FileUtils2.copyFile(filename,
                        AttachmentPaths.videoDir,
                        newfilename + ".mp4", AttachmentPaths.videoDir);
                FileUtils2.copyFile(filename.replace("mp4", "jpg"),
                        AttachmentPaths.videoDir, newfilename + ".jpg",
                        AttachmentPaths.videoDir);
            }
            try {
                attachment = AttachmentHelper
                        .createVideoAttachmentFromName(context, duration,
                                filename);
            } catch (AttachmentException e) {
                e.printStackTrace();
                attachment = null;
            }
        }
        // As in the other builders, a failed attachment returns null after an Activity-only toast.
        if (attachment == null) {
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.can_not_forward, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
        return new ForwardResult(body, attachment);
    }

    /**
     * Builds a generic file attachment; the first 15 characters of the descriptor are dropped and
     * the rest is used as the file path for size checks and naming.
     */
    private static ForwardResult forwardUriAttachment(final Context context, String filename, final String body) {
        AttachmentRecord attachment;
        final AttachmentRecord olda = AttachmentDao.findByFilename(context,
                filename);
        final String name = filename.substring(15);
        if (olda != null && olda.getServerUrl() != null) {
            int size = olda.getFileSize();
            // A stored size of 0 falls back to the size on disk, and a size still not above zero
            // refuses the forward.
            size = size == 0 ? (int) FileUtils2
                    .getFileSize(name) : size;
            if (size > 0) {
                try {
                    // The attachment name is ":" + current millis + ":" + path, so two forwards of
                    // the same file get distinct names.
                    attachment = AttachmentHelper.createUnknownFileAttachment(context,
                            size, ":" + System.currentTimeMillis() + ":" + name,
                            olda.getServerUrl());
                } catch (AttachmentException e) {
                    e.printStackTrace();
                    attachment = null;
                }
            } else {
                attachment = null;
            }
        } else {
            int size = (int) FileUtils2.getFileSize(name);
            if (size > 0) {
                try {
                    attachment = AttachmentHelper.createUnknownFileAttachmentByName(context,
                            size, ":" + System.currentTimeMillis() + ":" + name);
                } catch (AttachmentException e) {
                    e.printStackTrace();
                    attachment = null;
                }
            } else {
                attachment = null;
            }
        }
        // A zero size or a builder error both arrive here, giving the toast and a null result.
        if (attachment == null) {
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.can_not_forward, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
        return new ForwardResult(body, attachment);
    }

    /**
     * Fills target from the stored message loaded by the given id string and returns whether
     * forwardable content was found. The raw body is set first and may be replaced by text file
     * contents, while attachments are set alongside it. Link stripping matches
     * resolveForwardMessage, but no name prefix is ever added.
     */
    public static boolean fillForwardContent(Context context, MessageObject target, String name) {
        MessageSender messageSender = MessageSender.getInstance();
        MessageObject smsmsg = messageSender.loadCleanMessage(name);

        if (smsmsg == null) {
            return false;
        }

        String origBody = smsmsg.getBody();
        String body = origBody;
        String forwardBody = smsmsg.getBody();
        // Set before any parsing, so even a false return leaves target carrying the raw body.
        target.setBody(forwardBody);

        if (!TextUtils.isEmpty(origBody)) {
            int startMark = 0;
            int endMark = 0;
            boolean newFormat = false;
            // A link header wrapped in brackets, or else a part enclosed in two '\0' characters
            if (origBody.startsWith("[http://links.example/")) {
                startMark = origBody.indexOf("[http://links.example/") + 1;
                endMark = origBody.indexOf("]");
                newFormat = true;
            } else if (origBody.startsWith("[ http://links.example/")) {
                startMark = origBody.indexOf("[ http://links.example/") + 1;
                endMark = origBody.indexOf(" ]") + 1;
                newFormat = true;
            } else if (origBody.startsWith("<http://links.example/")) {
                startMark = origBody.indexOf("<http://links.example/") + 1;
                endMark = origBody.indexOf(">");
                newFormat = true;
            } else if (origBody.startsWith("< http://links.example/")) {
                startMark = origBody.indexOf("< http://links.example/") + 1;
                endMark = origBody.indexOf(" >") + 1;
                newFormat = true;
            } else if (origBody.startsWith("{http://links.example/")) {
                startMark = origBody.indexOf("{http://links.example/") + 1;
                endMark = origBody.indexOf("}");
                newFormat = true;
            } else if (origBody.startsWith("{ http://links.example/")) {
                startMark = origBody.indexOf("{ http://links.example/") + 1;
                endMark = origBody.indexOf(" }") + 1;
                newFormat = true;
            } else if (origBody.startsWith("(http://links.example/")) {
                startMark = origBody.indexOf("(http://links.example/") + 1;
                endMark = origBody.indexOf(")");
                newFormat = true;
            } else if (origBody.startsWith("( http://links.example/")) {
                startMark = origBody.indexOf("( http://links.example/") + 1;
                endMark = origBody.indexOf(" )") + 1;
                newFormat = true;
            } else if (origBody.startsWith("|http://links.example/")) {
                startMark = origBody.indexOf("|http://links.example/") + 1;
                endMark = origBody.indexOf(" |") + 1;
                newFormat = true;
            } else if (origBody.startsWith("| http://links.example/")) {
                startMark = origBody.indexOf("| http://links.example/") + 1;
                endMark = origBody.indexOf(" |") + 1;
                newFormat = true;
            } else if (origBody.startsWith("T http://links.example/")) {
                startMark = origBody.indexOf("T http://links.example/") + 1;
                endMark = origBody.indexOf(" T") + 1;
                newFormat = true;
            } else {
                startMark = origBody.indexOf(0);
                endMark = origBody.indexOf(0, startMark + 1);
            }
            // The same span rules as resolveForwardMessage: link headers shorten body, while '\0'
            // segments are removed from forwardBody only.
            if (startMark != -1 && endMark != -1 && endMark > startMark) {
                if (newFormat) {
                    body = origBody.substring(0, startMark - 1) + origBody.substring(endMark + 1);
                    // Cut off everything from the last '('
                    int pos1 = body.lastIndexOf("(");
                    if (pos1 > 0) {
                        body = body.substring(0, pos1);
                    } else if (pos1 != -1) {
                        body = "";
                    }
                } else {
                    forwardBody = forwardBody.substring(0, startMark) + forwardBody.substring(endMark + 1, forwardBody.length());
                }
            }
        }

        // Map messages count as forwardable with the raw body already set and no attachment.
        if (AttachmentHelper.isMapMessage(forwardBody)) {
            return true;
        } else {

            String smsnum = smsmsg.getSubjectNumber();
            if (smsnum != null) {
                if (AttachmentHelper.isFileIdMessage(smsnum)) {
                    // Each builder's caption is discarded; only its attachment is copied into
                    // target, and a null result from a builder makes the whole fill fail.
                    ForwardResult ret = forwardUriAttachment(context, smsnum, body);
                    if (ret == null) {
                        return false;
                    }
                    target.setAttachment(ret.attachment);
                    return true;
                } else if (AttachmentHelper.isJpegFile(smsnum)) {
                    ForwardResult ret = forwardImage(context, smsnum, body);
                    if (ret == null) {
                        return false;
                    }
                    target.setAttachment(ret.attachment);
                    return true;
                } else if (AttachmentHelper.isAudioFile(smsnum)) {
                    ForwardResult ret = forwardIndexedAttachment(context, smsnum, body);
                    if (ret == null) {
                        return false;
                    }
                    target.setAttachment(ret.attachment);
                    return true;
                } else if (AttachmentHelper.isTextFile(smsnum)) {
                    // A text file outside the text directory falls through to the card check below
                    // and so yields false.
                    if (FileUtils2.isFileInDir(smsnum, AttachmentPaths.textDir)) {
                        String textBody = AttachmentHelper.getFullDisplayText(smsnum);
                        target.setBody(textBody);
                        return true;
                    }
                } else if (AttachmentHelper.isEmoticonFile(smsnum)) {
                    ForwardResult ret = buildLocalImageResult(smsnum, body);
                    target.setAttachment(ret.attachment);
                    return true;
                } else if (AttachmentHelper.hasResourceId(smsnum)) {
                    // Only a resource found by either lookup counts; a null resource falls through
                    // to the card check.
                    WineResource resource = resolveWineResource(context, smsnum, body).wineResource;
                    if (resource != null) {
                        target.setAttachment(AttachmentHelper.createWineAttachment(context, resource));
                        return true;
                    }
                }
            }

            // Without a recognised attachment, only a body starting with "youni名片" counts as
            // forwardable; other plain text returns false even though its body is already on
            // target.
            if (body.startsWith("youni名片")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fills the addressing fields of a SendReq: "to" only when there is at least one recipient,
     * "from" only when builder is non-empty, and the date in whole seconds since the epoch.
     */
    public static void addMmsRecipients(SendReq sendreq, String[] recipients, String builder) {
        int mRecipientsLen = recipients.length;
        EncodedStringValue[] mRecipients = null;
        if (mRecipientsLen > 0) {
            mRecipients = new EncodedStringValue[mRecipientsLen];
            for (int i = 0; i < mRecipientsLen; i++) {
                mRecipients[i] = new EncodedStringValue(recipients[i]);
            }
        }
        if (null != mRecipients) {
            sendreq.setTo(mRecipients);
        }
        if (!TextUtils.isEmpty(builder)) {
            sendreq.setFrom(new EncodedStringValue(builder));
        }
        sendreq.setDate(System.currentTimeMillis() / 1000);
    }

    /**
     * Resolves the conversation thread id for a recipient set, collapsing duplicates through the
     * HashSet; failures are swallowed and give -1.
     */
    private static long getThreadIdFor(Context context, String[] recipients) {
        HashSet<String> addresses = new HashSet<String>();
        // When the phone is not international and the network type is non-zero, numbers without a
        // leading '+' are rewritten in place with "+" and that network type value, so the caller's
        // array is changed too.
        if (!PhoneUtils.isInternational(context)
                && NetworkHelper.getNetworkType(context) != 0) {

            for (int i = 0; i < recipients.length; i++) {
                if (recipients[i] != null && !recipients[i].startsWith("+")) {
                    recipients[i] = "+" + NetworkHelper.getNetworkType(context) + recipients[i];
                }
            }
        }
        addresses.addAll(Arrays.asList(recipients));

        long threadid = -1;
        try {
            threadid = Telephony.Threads.getOrCreateThreadId(context, addresses);
        } catch (Exception e) {
        }
        return threadid;
    }

    /**
     * Persists the request with the session's PDU body into the MMS draft folder and returns its
     * URI, or null if persisting throws.
     */
    private static Uri submitMms(PduPersister sender, SendReq sendreq, MmsSession destMmsMsg) {

        Uri msgUri = null;
        try {
            PduBody config = destMmsMsg.toPduBody();
            sendreq.setBody(config);
            msgUri = sender.persist(sendreq, Telephony.Mms.Draft.CONTENT_URI, true, false, null);
            // Syncing after persist lets the session pick up the part data the persister recorded
            // for this body.
            destMmsMsg.sync(config);
        } catch (MmsException e1) {
        }
        return msgUri;
    }

    /**
     * Sends a prepared MMS: the thread id is resolved first, which also normalises the recipients,
     * then the draft is persisted, then rows of type 3 in that thread are deleted, and finally the
     * transaction sender is started for the thread.
     */
    public static void sendMmsMessage(Context context, String[] recipients, Uri msgUri, PduPersister sender, MmsSession destMmsMsg, SendReq sendreq) {

        long threadid = getThreadIdFor(context, recipients);

        // The sender is built from the URI returned here, not from the msgUri argument; a null URI
        // from a failed persist is still passed on.
        Uri mUri = submitMms(sender, sendreq, destMmsMsg);
        SqliteWrapper.delete(context, context.getContentResolver(),
                ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadid),
                "type=3", null);

        com.sd.android.mms.transaction.TransactionSender dmSender = new com.sd.android.mms.transaction.MmsTransactionSender(context, mUri);
        try {
            // Send errors are swallowed, so callers get no signal that sending failed.
            dmSender.sendMessage(threadid);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the publish screen with the text in EXTRA_TEXT, with no emptiness check on the body.
     */
    public static void openPublishWithText(Context context, String body) {
        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }
    /**
     * Shares a message to the publish screen: text-only items (attachment type -1) send their
     * body, JPEG attachments send an image path plus body, and text files in the text directory
     * send their full text; other attachments and a null item do nothing.
     */
    public static void shareMessageItem(Context context, MessageItem item) {
        if (item != null) {
            if (item.getAttachmentType() == -1) {
                openPublishWithText(context, item.getBody());
            } else {
                String filename = item.getSubject();
                if (AttachmentHelper.isJpegFile(filename)) {
                    String path = "";
                    // For attachment type 15 the path is whatever follows the last ':' in the
                    // subject; otherwise the full image directory is tried before the thumbnail
                    // directory.
                    if (item.getAttachmentType() == 15) {
                        path = filename.substring(filename.lastIndexOf(":") + 1);
                    } else if (FileUtils2.isFileInDir(filename, AttachmentPaths.attachmentImageDir)) {
                        Uri uri = AttachmentHelper.getImageFileUri(filename);
                        if (uri != null) {
                            path = uri.getPath();
                        }
                    } else if (FileUtils2.isFileInDir(filename, AttachmentPaths.thumbnailDir)) {
                        Uri uri = AttachmentHelper.getThumbnailFileUri(filename);
                        if (uri != null) {
                            path = uri.getPath();
                        }
                    }
                    String body = item.getBody();
                    // An image whose path could not be resolved is not shared at all rather than
                    // shared as text.
                    if (!TextUtils.isEmpty(path)) {
                        openPublishWithImage(context, path, body);
                    }
                } else if (AttachmentHelper.isTextFile(filename)) {
                    if (FileUtils2.isFileInDir(filename, AttachmentPaths.textDir)) {
                        String textBody = AttachmentHelper.getFullDisplayText(filename);
                        openPublishWithText(context, textBody);
                    }
                }
            }
        }
    }
    /**
     * Each extra is added only when non-empty, so the publish screen may receive just an image,
     * just text, or neither.
     */
    public static void openPublishWithImage(Context context, String path, String body) {
        Intent intent = new Intent(context, PublishActivity.class);
        if (!TextUtils.isEmpty(path)) {
            intent.putExtra("extra_image_path", path);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        context.startActivity(intent);
    }
}
