/*
 * Builds a chat notice about contacts flagged as "new" in the contacts table, either for a single
 * contact or as one grouped notice for several. The Context constructor does all the work: it
 * queries the flagged rows, skips numbers already listed in the "new_friends_notified" preference,
 * picks the text, appends the accepted numbers to that list and then clears the flag on every
 * flagged row. The grouped field then steers every other method: JSON message type 3 or 2, whether
 * the item is sendable, whether an address is written, and which layout renderView fills.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.main.ConversationRefresher;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.providers.YouniContracts;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewContactNotice implements ChatItem
{
    private String text;
    private String phoneNumber;
    private String displayName;
    private int contactId;
    private boolean grouped;

    /**
     * Column order matters, because the constructor reads index 0 as the contact id, 1 as the
     * phone number and 2 as the display name.
     */
    static final String[] contactColumns = new String[] { "contact_id", "phone_number", "display_name" };

    public NewContactNotice()
    {
    }

    @SuppressWarnings("synthetic-access")
    public NewContactNotice(Context context)
    {
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, contactColumns,
                    "expand_data2=?", new String[] { "new" }, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                // The notified list is a string of numbers, each followed by a comma, such as
                // "111,222,", kept in the "contacts_service" preferences.
                SharedPreferences sharedPrefs = PreferencesHelper.getPreferencesNamed(context, "contacts_service");
                String notifiedNumbers = sharedPrefs.getString("new_friends_notified", "");

                StringBuilder contactsCount = new StringBuilder();
                StringBuilder newFridendsNotifiedStringBuilder = new StringBuilder();
                // The builder starts with the stored list and gains each accepted number, so a
                // number that appears twice in the cursor is counted only once.
                newFridendsNotifiedStringBuilder.append(notifiedNumbers);
                int count = 0;
                while (cursor.moveToNext())
                {
                    String newNumber = cursor.getString(1);
                    // The match includes the trailing comma, so "123," does not match inside
                    // "4123,". A leading comma is matched too, so "123" does not match inside
                    // "9123,".
                    if (!TextUtils.isEmpty(newNumber) && ("," + newFridendsNotifiedStringBuilder).indexOf("," + newNumber + ",") < 0)
                    {
                        // Only the first accepted contact fills the single-contact fields that
                        // toJson and putValues use.
                        if (count == 0)
                        {
                            contactId = cursor.getInt(0);
                            displayName = cursor.getString(2);
                            phoneNumber = newNumber;
                        }
                        // At most two display names go into the name list for the grouped text,
                        // each followed by a space.
                        if (count < 2)
                        {
                            contactsCount.append(cursor.getString(2)).append(" ");
                        }

                        newFridendsNotifiedStringBuilder.append(newNumber).append(',');
                        count++;
                    }
                }

                // Worked example: with the stored list "111,222," and rows 222, 333 and 444, row
                // 222 is skipped, 333 and 444 are accepted, count is 2, the notice is grouped and
                // names those two contacts, and the saved list becomes "111,222,333,444,". With no
                // accepted rows, text and grouped keep their defaults.
                if (count == 1)
                {
                    this.grouped = false;
                    this.text = context.getString(R.string.notifi_has_one_new_contact_content_first_person);
                }
                else if (count >= 2 && contactsCount.length() > 0)
                {
                    this.grouped = true;
                    this.text = context.getString(R.string.yncm_youni_sms)
                            + context.getString(R.string.yncm_new_contact_title) + "\uff0c"
                            + context.getString(R.string.notifi_has_mutil_new_contacts_content, contactsCount.toString())
                            + context.getString(R.string.yncm_contact_free_tip);
                }

                // The stored list is rewritten only when at least one new number was accepted.
                if (count > 0)
                {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("new_friends_notified", newFridendsNotifiedStringBuilder.toString());
                    editor.commit();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while reading is only logged, and the clearing step after the try still
            // runs.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // This runs even when the query failed or found nothing: every row still marked "new" has
        // the mark removed and the new-contacts flag is saved as false, so the same rows are not
        // reported again.
        ContentValues localContentValues = new ContentValues();
        localContentValues.putNull("expand_data2");
        context.getContentResolver().update(YouniContracts.ContactsTable.contactsUri, localContentValues,
                "expand_data2=?", new String[] { "new" });
        ConversationRefresher.saveNewContactsFlag(false);
    }

    @Override
    public final String getText()
    {
        // The grouped text already begins with its own heading, so only the single-contact text
        // gets the center-message prefix.
        return grouped ? text : AppContext.getInstance().getString(R.string.youni_center_message_prefix) + text;
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            if (grouped)
            {
                // The grouped form stores only its type; its text and the contact fields are not
                // written.
                json.put("mt", 3);
            }
            else
            {
                json.put("mt", 2);
                json.put("pn", phoneNumber);
                json.put("dn", displayName);
                json.put("ci", contactId);
                json.put("content", text);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public final boolean isSendable()
    {
        // Only the grouped notice is sendable.
        return grouped;
    }

    @Override
    public final void fromJson(JSONObject json)
    {
        try
        {
            // The type alone decides grouped; a missing "mt" throws before either field is
            // assigned, leaving both unchanged.
            grouped = json.getInt("mt") == 3;
            text = json.optString("content");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void putValues(ContentValues values)
    {
        // Only the single-contact notice has an address, which is the contact's phone number.
        if (!grouped)
        {
            values.put("address", phoneNumber);
        }
    }

    @Override
    public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader)
    {
        View update;
        View view;
        if (grouped)
        {
            update = listItem.findViewById(R.id.msg_list_item_update);
            if (update != null)
            {
                update.setVisibility(View.VISIBLE);
            }
            view = listItem.findViewById(R.id.update_inflated);
            view.setVisibility(View.VISIBLE);
            view.setLongClickable(true);
            ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(msgItem.address);
            // The photo id is 0 when no contact is found, or when its id is not positive and it is
            // not a robot; otherwise the contact id is used, so id 57 gives 57.
            long photoId = contactInfo == null || contactInfo.id <= 0 && !contactInfo.isRobot ? 0L : contactInfo.id;
            view.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
            loader.setPhoto((ImageView) view.findViewById(R.id.avatar), photoId, 0);
            ((TextView) view.findViewById(R.id.youni_information_title)).setText(listItem.getContext().getString(R.string.yncm_new_contact_title));
            TextView youniInfoText = (TextView) view.findViewById(R.id.youni_information_text);
            int widthPixels = AppContext.getInstance().getResources().getDisplayMetrics().widthPixels;
            // The text width is capped at 60 percent of the screen width, for example 648 pixels
            // on a 1080-pixel screen.
            youniInfoText.setMaxWidth(widthPixels * 60 / 100);
            // The grouped view shows the stored message body, not the text field.
            youniInfoText.setText(msgItem.getBody());
            TextView yncmDetailButton = (TextView) view.findViewById(R.id.yncm_detail_button);
            // The detail button and the incremental-update tip are ids that UpdateTip also fills
            // in this layout, so they are hidden here.
            yncmDetailButton.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.increment_update_tip)).setVisibility(View.GONE);
        }
        else
        {
            view = listItem.findViewById(R.id.msg_list_item_feed_and_new_contact_yncm);
            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }
            view = listItem.findViewById(R.id.feed_and_new_contact_yncm_inflated);
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.bg_system_yncm_normal);
            TextView youniInfoText = (TextView) view.findViewById(R.id.message_presence_text);
            // An empty text falls back to the stored message body.
            if (TextUtils.isEmpty(this.text))
            {
                youniInfoText.setText(msgItem.getBody());
            }
            else
            {
                youniInfoText.setText(this.text);
            }
        }

        return view;
    }
}
