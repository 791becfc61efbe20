/*
 * Binds the rows of a blacklist cursor to list item views and hands back the row whose remove
 * button was tapped. bindView shows the name or else the number, looks up a contact id by phone
 * number for the photo loader, and reads an unread count from the JSON stored in the
 * "unread_black_message" preference, keyed by the normalized number. A tap on the remove button
 * stores that row's cursor position in the static selectedPosition and asks the hosting
 * SettingsBlackListActivity to show dialog 0. getSelectedItem then reads that position back
 * through getItem, which wraps the row in a BlackListItem. Cursor columns 0 to 3 are read as row
 * id, name, number and note.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.providers.MessageTableUpgrader;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListAdapter extends CursorAdapter {
    /**
     * Static, so every adapter instance shares it; it stays -1 until a remove button has been
     * tapped.
     */
    private static int selectedPosition = -1;
    /**
     * Both inner classes use this context, and RemoveClickListener casts it to
     * SettingsBlackListActivity, so the adapter must be built with that activity.
     */
    Context context;
    private ContactPhotoLoader photoLoader;

    /**
     * A copy of one cursor row, plus the number of blacklisted messages stored for its number.
     */
    public final class BlackListItem {
        String rowId;
        String name;
        String number;
        String note;
        int messageCount;

        public BlackListItem(Cursor cursor) {
            rowId = cursor.getString(0);
            name = cursor.getString(1);
            number = cursor.getString(2);
            note = cursor.getString(3);
            // Runs a separate query each time an item is built, on the calling thread. It counts
            // rows with message_black = 1 whose receiver matches through PHONE_NUMBERS_EQUAL
            // rather than plain string equality.
            Cursor msgCursor = context.getContentResolver().query(MessageTableUpgrader.MessageTable.uri, null, "message_black = 1 AND PHONE_NUMBERS_EQUAL(message_receiver,?)", new String[]{number}, null);
            try {
                messageCount = msgCursor.getCount();
            } finally {
                if (msgCursor != null) {
                    msgCursor.close();
                }
            }
        }

        public final String getRowId() {
            return rowId;
        }

        public final String getName() {
            return name;
        }

        public final String getNumber() {
            return number;
        }

        public final String getNote() {
            return note;
        }

        public final int getMessageCount() {
            return messageCount;
        }
    }

    private final class RemoveClickListener implements View.OnClickListener {
        int position;

        /**
         * The position is read when the row is bound, because the shared cursor moves on as other
         * rows bind. bindView creates a new listener for every bind, so a recycled view always
         * holds its current row's position.
         */
        public RemoveClickListener(Cursor cursor) {
            position = cursor.getPosition();
        }

        @Override
        public final void onClick(View view) {
            // removeDialog comes before showDialog so the activity's managed dialog is built again
            // for the newly selected row instead of reusing a cached instance.
            selectedPosition = position;
            ((SettingsBlackListActivity) context).removeDialog(0);
            ((SettingsBlackListActivity) context).showDialog(0);
        }
    }

    public BlackListAdapter(Context context, Cursor cursor, ContactPhotoLoader contactPhotoLoader) {
        super(context, cursor);
        this.context = context;
        photoLoader = contactPhotoLoader;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // attachToRoot is false because the list view adds the returned row itself.
        return LayoutInflater.from(context).inflate(R.layout.item_list_black_list, viewGroup, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        Cursor c = null;
        String name = cursor.getString(1);
        String number = cursor.getString(2);
        TextView nameView = (TextView) view.findViewById(R.id.blacker_name);
        // The fallback goes name, then number, then empty text, so a recycled view never keeps the
        // text of its earlier row.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else if (!TextUtils.isEmpty(number)) {
            nameView.setText(number);
        } else {
            nameView.setText("");
        }
        ImageView contactImage = (ImageView) view.findViewById(R.id.contact_photo);
        // The first matching contact id goes to the photo loader. The id 0 is passed when the
        // query returns nothing, finds no row, or throws.
        try {
            c = this.context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, new String[]{"contact_id"}, "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[]{number}, null);
            if (c == null || !c.moveToFirst()) {
                this.photoLoader.setPhoto(contactImage, 0, 0);
            } else {
                this.photoLoader.setPhoto(contactImage, c.getInt(0), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.photoLoader.setPhoto(contactImage, 0, 0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        int unreadCount = 0;
        // The preference is a JSON object whose keys are normalized numbers and whose values hold
        // unread_count, for example {"<key>": {"unread_count": 3}}, which shows a count of 3.
        String unreadMsgStr = AppContext.getPreference("unread_black_message", "");
        int i;
        if (!TextUtils.isEmpty(unreadMsgStr)) {
            try {
                String key = ViewUtils.normalizeNumber(number);
                JSONObject jobj = new JSONObject(unreadMsgStr);
                // getJSONObject throws JSONException when the number has no entry, and the catch
                // turns that into 0. optInt gives 0 when the entry has no unread_count.
                i = jobj.getJSONObject(key).optInt("unread_count", 0);
                unreadCount = i;
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                unreadCount = 0;
            }
        }
        TextView messageNumTV = (TextView) view.findViewById(R.id.blacker_intercept_number);
        // Only a positive count is shown; zero leaves the text empty.
        if (unreadCount > 0) {
            messageNumTV.setText(this.context.getString(R.string.intercept_number_unread, new Object[]{Integer.valueOf(unreadCount)}));
            messageNumTV.setTextColor(-10771246);
        } else {
            messageNumTV.setText("");
        }

        view.findViewById(R.id.btn_remove_from_black_list).setOnClickListener(new RemoveClickListener(cursor));
    }

    @Override
    public final Object getItem(int position) {
        // CursorAdapter.getItem moves the shared cursor to the position and returns it.
        // BlackListItem copies the values at once, before the cursor moves again.
        Cursor cursor = (Cursor) super.getItem(position);
        if (cursor == null) {
            return null;
        }
        return new BlackListItem(cursor);
    }

    /**
     * This returns the row recorded by the most recent remove tap, so it only makes sense once a
     * remove button has been clicked.
     */
    public final BlackListItem getSelectedItem() {
        return (BlackListItem) getItem(selectedPosition);
    }
}
