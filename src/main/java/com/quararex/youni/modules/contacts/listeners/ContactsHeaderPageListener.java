/*
 * Carries out the action picked from a contact's action sheet, for the contact most recently
 * passed to setContact. Positions 0 to 4 copy the number, send the contact as a card through the
 * contact picker, open the mini card editor prefilled, delete the contact after a confirmation
 * dialog, and add the number to the blacklist after another confirmation. Deleting removes the
 * number from the app's contacts table and the platform contacts provider, drops it from
 * ContactNameResolver and broadcasts the deletion within the app. All work runs on the activity
 * captured when the listener is constructed.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ClipboardUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.sd.android.mms.data.ContactNameResolver;

public final class ContactsHeaderPageListener implements ActionSheet.ActionSheetListener {
    private ContactsListFragment fragment;
    /**
     * Set through setContact before the sheet is shown. The dialog callbacks read this field only
     * when their button is pressed, so a setContact in between changes which contact they act on.
     */
    ConversationInfo contact;
    /**
     * Captured once in the constructor; null when the fragment is null or not attached at that
     * moment.
     */
    Activity activity;

    public final void setContact(ConversationInfo contact) {
        this.contact = contact;
    }

    public ContactsHeaderPageListener(ContactsListFragment actualActivity) {
        this.fragment = actualActivity;
        if (actualActivity != null)
            activity = actualActivity.getActivity();
    }

    @Override
    public final void onClick(ActionSheet socialSheet, int position) {
        switch (position) {
            case 0:// copy number
                copyNumber(contact);
                break;
            case 1:// send contact card
                if ((activity == null) || (contact == null))
                    return;
                ConversationInfo item = new ConversationInfo();
                // The card text joins name and number: displayName "Ann" with address "12345"
                // gives "Ann: 12345". The fields go into a fresh object, so the stored contact is
                // left unchanged.
                item.phoneNumber = contact.displayName + ": " + contact.address;
                item.displayName = contact.displayName;
                item.address = contact.address;
                item.groupId = contact.groupId;

                // The three boolean extras and the "item" copy are the inputs
                // ContactSelectActivity receives for sending the card.
                Intent intent = new Intent(activity, ContactSelectActivity.class);
                intent.putExtra("is_newchat", true);
                intent.putExtra("show_muc_page", true);
                intent.putExtra("send_card", true);

                intent.putExtra("item", item);
                activity.startActivity(intent);
                break;
            case 2:// edit
                if (activity == null || contact == null)
                    return;
                Intent i = new Intent(activity, MinipageEditPage.class);
                i.putExtra("name", contact.displayName);
                i.putExtra("mobile", contact.address);
                activity.startActivity(i);
                break;
            case 3:// delete
                // Requires a non-null activity and contact. deleteContact runs only from the
                // positive button, and cancel just closes the dialog.
                new WineAlertDialog.Builder(activity)
                        .setTitleResId(R.string.deleteConfirmation_title)
                        .setMessageResId(R.string.deleteConfirmation)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                deleteContact(contact);
                            }
                        }).create().show();
                break;
            case 4: // add to black list
                new WineAlertDialog.Builder(activity)
                        .setTitleResId(R.string.menu_add_blacak_list)
                        .setMessage(
                                activity.getString(
                                        R.string.add_to_black_list_notification,
                                        contact.displayName))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                /* Look up the recipient id in table 'canonical_addresses' */
                                String phone = "canonical_addresses._id from canonical_addresses where PHONE_NUMBERS_EQUAL(canonical_addresses.address, "
                                        + DatabaseUtils.sqlEscapeString(contact.address) + ") --";
                                // The projection expression makes this query return the _id of the
                                // canonical_addresses row whose address matches the contact's
                                // number by PHONE_NUMBERS_EQUAL; sqlEscapeString quotes the number
                                // inside that expression.
                                Uri uri = Uri.parse("content://sms/");
                                Cursor cursor = activity.getContentResolver().query(
                                        uri,
                                        new String[] {
                                                phone
                                        },
                                        null,
                                        null,
                                        null);
                                // Only the first matching id is used. It is kept as text in
                                // memberNames and later stored as blacker_rid; if no row matches,
                                // memberNames keeps whatever it held before.
                                if (cursor.moveToNext()) {
                                    contact.memberNames = "" + cursor.getInt(0);
                                }
                                cursor.close();

                                // The encoded number is the key for both the duplicate check and
                                // the new blacklist row.
                                String encodedSid = ViewUtils.encodeSid(contact.address);
                                Cursor c = activity.getContentResolver()
                                        .query(BlacklistContract.Blacklist.CONTENT_URI,
                                                new String[] {
                                                    "blacker_rid"
                                                },
                                                "blacker_sid=?",
                                                new String[] {
                                                    encodedSid
                                                }, null);

                                // Any existing row with the same encoded sid counts as a
                                // duplicate: a toast names the contact and nothing is inserted.
                                if (c.getCount() > 0) {
                                    Toast.makeText(
                                            activity,
                                            activity.getString(R.string.add_duplicate_person_to_black_list,
                                                    contact.displayName), Toast.LENGTH_SHORT)
                                            .show();
                                    c.close();
                                    return;
                                }
                                c.close();

                                ContentValues values = new ContentValues();
                                values.put("blacker_rid", contact.memberNames);
                                values.put("blacker_name",
                                        contact.displayName);
                                values.put("blacker_phone", contact.address);
                                values.put("blacker_sid", encodedSid);
                                Uri insertedUri = activity.getContentResolver().insert(
                                        BlacklistContract.Blacklist.CONTENT_URI, values);
                                // A null Uri from insert means no row was added. Only on success
                                // are the blacklist statistics refreshed and the blacklist backed
                                // up.
                                if (insertedUri != null) {
                                    Toast.makeText(activity, R.string.add_to_black_list_succeed,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    SettingsBlackListActivity.queryStatistics(activity
                                            .getContentResolver());
                                    BackupRestoreHelper.backupBlackContacts(activity.getApplicationContext());
                                } else {
                                    Toast.makeText(activity, R.string.add_to_black_list_failed,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        })
                        .create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same number choice as the grid's copy listener: a service number becomes the
     * resource number, and a contact found by ContactFinder with a non-zero id supplies its stored
     * phone number. user must be non-null.
     */
    private void copyNumber(ConversationInfo user) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(user.address)) {
            return;
        }
        String copyNumber = user.address;
        if (NumberFormatUtils.isServiceNumber(copyNumber)) {
            copyNumber = activity.getString(R.string.snda_services_phone_number);
        } else {
            ContactFinder.ContactInfo2 ci = ContactFinder.findContact(user.address);
            if (ci != null && ci.id != 0L) {
                copyNumber = ci.phoneNumber;
            }
            if (PhoneUtils.isChineseMobile(copyNumber)
                    && PhoneUtils.isOverseasNetwork(AppContext.getInstance())) {
                copyNumber = "" + copyNumber;
            } else if (PhoneNumberUtils2.isForeignNumber(AccountUtils.getSelfPhoneNumber())
                    && PhoneUtils.isChineseMobile(copyNumber)) {
                copyNumber = "" + copyNumber;
            }

        }
        ClipboardUtils.copyText(activity, copyNumber);
    }

    public final void deleteContact(ConversationInfo contact) {
        // Requires activity to be set. Deletion is unconditional here; any confirmation happens in
        // the caller's dialog.
        ContentResolver cr = activity.getContentResolver();
        String phoneNumber = contact.address;

        // Removes every row of the app's own contacts table with exactly this phone number, before
        // the platform contacts are touched.
        cr.delete(YouniContracts.ContactsTable.contactsUri, "phone_number=?", new String[] {
            phoneNumber
        });

        long raw_contact_id = contact.contactId;
        // Selects the phone-number data rows of the platform contact whose id is
        // contact.contactId.
        String where = ContactsContract.Data.CONTACT_ID + "=" + raw_contact_id + " AND "
                + ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = null;
        try {

            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ""
                    },
                    where,
                    null, null);

            // A null cursor returns from the whole method, so the resolver removal and the
            // broadcast below are skipped too; the finally block still runs.
            if (cursor == null)
                return;

            // With several phone rows, only those matching this number are deleted, and the whole
            // contact goes only if that removed all of them. A contact with two numbers, one
            // matching, gives count 1 against 2 and keeps the other number.
            if (cursor.getCount() > 1) {
                int count = cr.delete(ContactsContract.Data.CONTENT_URI,
                        where + " AND PHONE_NUMBERS_EQUAL(data1,?)",
                        new String[] {
                            contact.address
                        });
                if ((count == cursor.getCount()) && (raw_contact_id >= 0)) {
                    Uri deleteUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI,
                            raw_contact_id);

                    cr.delete(deleteUri, null, null);
                }
            } else {
                // With one phone row or none, the whole contact is deleted; a negative id skips
                // this step.
                if (raw_contact_id >= 0) {
                    Uri deleteUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI,
                            raw_contact_id);

                    cr.delete(deleteUri, null, null);
                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Drops the deleted number from ContactNameResolver after the provider deletes.
        ContactNameResolver.getInstance().removeNumber(phoneNumber);

        Intent intent1 = new Intent("com.quararex.youni.action.YOUNI_DELETE_CONTACT");
        intent1.putExtra("contactId", contact.contactId);
        intent1.putExtra("phoneNumber", contact.address);
        // setPackage limits delivery to receivers inside this app; the broadcast carries the id
        // and number of the deleted contact.
        intent1.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent1);
    }

}
