/*
 * Binds rows of a message cursor laid out as PROJECTION_COLUMNS to message list item views.
 * buildMessage turns the current row into a MessageObject, reading columns by fixed index.
 * bindView feeds that object into a MessageItem and decides whether to show a day divider by
 * peeking at the previous row. In group-chat mode it also fills in the sender's nickname and
 * avatar. bindView moves the cursor back and forth, so it must return it to the row being bound
 * before reading further columns.
 */
package com.quararex.youni.modules.archive.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;

public class ArchiveMessageListAdapter extends MessageListAdapter {

    /**
     * buildMessage and bindView read columns by position, not name, so this order is binding: 0
     * _id, 1 address, 2 body, 3 date, 4 protocol, 8 subject, 9 type, 10 e_d1, 12 e_d3; reordering
     * or inserting columns changes what they read.
     */
    public static final String[] PROJECTION_COLUMNS = { "_id", "address",
            "body", "date", "protocol", "read",
            "servicecenter", "status", "subject",
            "type", "e_d1", "e_d2", "e_d3" };

    public ArchiveMessageListAdapter(Context context, Cursor c,
            boolean mucMode, int avatarSize, int highlightColor,
            long mucThreadId, AvatarLoader avatarLoader,
            int highlightIncomingMessageColor,
            String defaultAvatarUri, boolean inSelectionMode) {
        // Only the cursor, the avatar loader and the last flag (the superclass's muc flag) reach
        // the superclass; the other arguments are dropped here.
        super(context, c, false, 0,
                0,
                avatarLoader, 0, null,
                inSelectionMode);
    }

    /**
     * Returns null for a null cursor; otherwise it reads only the current row and leaves the
     * cursor's position unchanged.
     */
    public static MessageObject buildMessage(Cursor cursor) {
        MessageObject message = null;
        if (cursor != null) {
            String body = cursor.getString(2);
            if (!TextUtils.isEmpty(body)) {
                // Cuts out the span from the first NUL character through the second, both
                // included; with fewer than two NULs the body stays whole. Example:
                // "hi\0meta\0there" has NULs at 2 and 7, giving "hi" + "there" = "hithere".
                int i1 = body.indexOf('\0');
                if (i1 >= 0) {
                    int i2 = body.indexOf('\0', i1 + 1);
                    if (i2 >= 0) {
                        body = body.substring(0, i1)
                                + body.substring(i2 + 1,
                                        body.length());
                    }
                }
            }
            Long date = cursor.getLong(3);
            String address = cursor.getString(1);
            String type = cursor.getString(9);
            String subject = cursor.getString(8);
            String protocol = cursor.getString(4);
            String e_d1 = cursor.getString(10);
            String e_d3 = cursor.getString(12);
            long msgId = cursor.getLong(0);
            // Attachment detection sees the body after the NUL span has been removed.
            boolean hasAttachment = MmsUtils
                    .getAttachmentType(
                            protocol, body) > 0;
            message = new MessageObject();
            message.setBody(body);
            // For a group-chat row whose e_d3 ends in "@youni", the address becomes what
            // MucHelper.fromMucJid derives from e_d3; other rows keep column 1.
            if (!TextUtils.isEmpty(e_d3)
                    && e_d1.equals("groupchat")
                    && e_d3.endsWith("@youni")) {
                address = MucHelper
                        .fromMucJid(e_d3);
            }
            message.setAddress(address);
            message.setDate(date);
            message.setType(type);
            message.setSubject(subject);
            message.setMessageId(msgId);

            // The checks run in order, so a "youni_center" protocol wins even when an attachment
            // is present; rows with neither become "sms".
            if (!TextUtils.isEmpty(protocol)
                    && protocol.equals("youni_center")) {
                message.setMessageType("youni_center");
            } else if (hasAttachment) {
                message.setMessageType("youni");
            } else {
                message.setMessageType("sms");
            }
        }

        return message;
    }

    @Override
    public void bindView(final View view, final Context context,
            Cursor cursor) {
        final MessageObject message = buildMessage(cursor);
        if (view instanceof MessageListItem) {
            ((MessageListItem) view)
                    .setHandler(itemHandler);
        }
        // A date of -1 is treated as no date: such a row never gets a divider and the cursor is
        // not moved.
        long dateDay = -1;
        boolean hasDate = false;
        if (cursor != null) {
            dateDay = cursor.getLong(3);
            if (dateDay != -1) {
                // On the first row moveToPrevious fails and the divider is always shown; either
                // way the moveToNext below returns the cursor to the row being bound, which the
                // column 12 read further down depends on.
                if (cursor.moveToPrevious()) {
                    long prevDateDay = cursor
                            .getLong(3);
                    // A previous row dated -1 leaves hasDate false.
                    if (prevDateDay != -1) {
                        // Example: a previous row at 23:50 on day 100 and a current row at 00:10
                        // on day 101 of the same year show a divider; two rows on day 100 do not.
                        Time dateBefore = new Time();
                        dateBefore.set(prevDateDay);
                        Time dateCurrent = new Time();
                        dateCurrent.set(dateDay);
                        // Both yearDay and year are compared, so the same day number in two
                        // different years counts as a different day.
                        if (dateBefore.yearDay != dateCurrent.yearDay
                                || dateBefore.year != dateCurrent.year) {
                            hasDate = true;
                        } else {
                            hasDate = false;
                        }
                    }
                } else
                    hasDate = true;// the date in the first message
                cursor.moveToNext();
            }
        }
        MessageItem msgItem = new MessageItem(context,
                message, true);
        boolean isMucMember = false;
        ImageView avatarView = (ImageView) view
                .findViewById(R.id.avatar);
        final TextView mAddressView = (TextView) view
                .findViewById(R.id.message_item_address);
        // In group mode the sender comes from e_d3, converted by MucHelper.fromMucJid when it ends
        // in "@youni" and used as is otherwise.
        if (mucMode) {
            isMucMember = true;
            avatarView.setVisibility(View.VISIBLE);
            String e_d3 = cursor.getString(12);
            final String memberPhone;
            if (!TextUtils.isEmpty(e_d3)
                    && e_d3.endsWith("@youni")) {
                memberPhone = MucHelper
                        .fromMucJid(e_d3);
            } else {
                memberPhone = e_d3;
            }
            // Only rows whose boxId is 1 get a nickname and member photo; any other row gets the
            // default picture and no click action.
            if (msgItem.boxId == 1) {
                mAddressView.setVisibility(View.VISIBLE);
                RoomItem.MemberInfo member = RoomManager.getMember(memberPhone);
                // With no member found the id stays 0, the nickname line is hidden, and setPhoto
                // is still called with 0.
                long memberId = 0;
                if (member != null) {
                    memberId = member.memberId;
                    String nick = member
                            .getShortDisplay();
                    if (!TextUtils.isEmpty(nick)) {
                        mAddressView.setText(nick);
                    } else {
                        mAddressView.setVisibility(View.GONE);
                    }
                } else {
                    mAddressView.setVisibility(View.GONE);
                }

                avatarLoader.setPhoto(avatarView,
                        memberId, avatarSize);
                avatarView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(
                                    View v) {
                                Intent intent = new Intent(
                                        ArchiveMessageListAdapter.this.mContext,
                                        UserInfoWallActivity.class);
                                // member can be null here, since the avatar click is set even when
                                // no member was found; the click then does nothing.
                                if (member == null) {
                                    return;
                                }
                                intent.putExtra(
                                        "mobile",
                                        member.phone);
                                ArchiveMessageListAdapter.this.mContext.startActivity(intent);
                            }
                        });
            } else {
                // Because list views are reused, the listener is cleared and cancelLoad is called
                // before the default image is set, so the previous row's photo or click target
                // does not carry over.
                mAddressView.setVisibility(View.GONE);
                avatarView.setOnClickListener(null);
                avatarLoader.cancelLoad(avatarView);
                if (defaultAvatar != null) {
                    avatarView
                            .setImageDrawable(defaultAvatar);
                } else {
                    avatarView
                            .setImageResource(R.drawable.default_portrait);
                }
            }
        } else {
            // Outside group mode, avatar and address are both hidden and the click is cleared,
            // undoing whatever a reused view kept from a group-mode row.
            avatarView.setVisibility(View.GONE);
            mAddressView.setVisibility(View.GONE);
            avatarView.setOnClickListener(null);
        }
        ((MessageListItem) view).bind(msgItem,
                avatarLoader, null, null,
                isMucMember);
        // Visibility is set in both branches because the view may be reused from a row in the
        // opposite state.
        if (hasDate) {
            view.findViewById(R.id.message_list_divider)
                    .setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.message_list_divider)
                    .setVisibility(View.GONE);
        }
    }
}
