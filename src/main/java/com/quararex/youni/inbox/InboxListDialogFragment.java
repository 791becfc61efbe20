/*
 * Shows one of two alert dialogs from a support DialogFragment, chosen by an int kept in the
 * fragment arguments. The static factories put the id, and for the blacklist case the
 * conversation, into a Bundle, set it before calling show, and use one tag for both. onCreate
 * copies the arguments into fields, and onCreateDialog builds the dialog from those fields. The
 * blacklist confirm button checks the blacklist provider for the address, looks up the number as
 * stored in the app contacts, inserts a row, and on success refreshes statistics and the backup.
 * The default SMS confirm button sends a system intent naming this package.
 */
package com.quararex.youni.inbox;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;

/**
 * Dialog fragment that shows either the add-to-blacklist confirmation (id 0) or the default SMS
 * app prompt (id 1).
 */
public class InboxListDialogFragment extends DialogFragment {
	
	/**
	 * Starts at -1 but onCreate always overwrites it from the arguments; if -1 ever reached
	 * onCreateDialog it would fall to the default case and throw.
	 */
	int dialogId = -1;
	/**
	 * Stays null for the default SMS dialog because that factory never stores SELECTED_ITEMS; only
	 * case 0 reads it.
	 */
	ConversationInfo selectedItems;
	/**
	 * Always stores dialog id 1; the style argument is not used.
	 */
	static InboxListDialogFragment showDialog(FragmentManager fm, final int style) {
		// A new fragment is made per call, so each call shows its own dialog even though both
		// factories use the same tag.
		InboxListDialogFragment fragment = new InboxListDialogFragment();
	    Bundle args = new Bundle();
	    // The key must match the one read in onCreate; dialog id 1 selects the default SMS prompt
	    // in onCreateDialog.
	    args.putInt("DIALOG_ID", 1);
	    fragment.setArguments(args);
	    // show only commits a transaction through fm; the dialog itself is built later in
	    // onCreateDialog from these arguments.
	    fragment.show(fm, "InboxListDialogFragment");
		return fragment;
	}

	public static InboxListDialogFragment showDefaultSmsDialog(FragmentManager fm) {
		// Returns the fragment that showDialog has just shown with dialog id 1.
		return showDialog(fm, 1);
	}
	
	/**
	 * The selected conversation travels as a serializable argument so it survives fragment
	 * recreation.
	 */
	static InboxListDialogFragment showBlacklistDialog(FragmentManager fm, ConversationInfo selectedItems) {
		InboxListDialogFragment blacklistDialogFragment = new InboxListDialogFragment();
		Bundle args = new Bundle();
	    args.putSerializable("SELECTED_ITEMS", selectedItems);
	    // Id 0 selects case 0, which reads displayName, address and memberNames from the
	    // conversation stored above.
	    args.putInt("DIALOG_ID", 0);
	    blacklistDialogFragment.setArguments(args);
		blacklistDialogFragment.show(fm, "InboxListDialogFragment");
		return blacklistDialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call comes first, as the Fragment lifecycle requires before reading
		// state.
		super.onCreate(savedInstanceState);
	    // Requires arguments set by one of the factories before the fragment is created; they are
	    // read here without a fallback.
	    Bundle args = getArguments();
	    // A missing id reads as 0, which selects the blacklist dialog.
	    dialogId = args.getInt("DIALOG_ID");
	    // getSerializable gives null when the key is absent, which is the normal case for dialog
	    // id 1.
	    selectedItems = (ConversationInfo) args.getSerializable("SELECTED_ITEMS");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Stays null when no activity is attached, and that null is what the method returns.
			Dialog dialog = null;
			// Held in a final local so the anonymous click listeners below can still use it after
			// this method returns.
			final Context context = getActivity();
			// Without an attached activity no dialog is built and null is returned.
			if (context != null) {
			switch(dialogId) {
			case 0:
	        // Title, icon and a message formatted with the conversation's display name; the cancel
	        // button has a null listener, so pressing it only dismisses the dialog.
	        dialog = new WineAlertDialog.Builder(context).setTitleResId(
	                R.string.menu_add_blacak_list).setAlertIcon(
	                        android.R.drawable.ic_dialog_alert).setMessage(
	                                context.getString(
	                                        R.string.add_to_black_list_notification,
	                                        selectedItems.displayName))
	                                        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure,
	                                                new DialogInterface.OnClickListener() {
	                                                    // Runs on the main thread when the confirm button is
	                                                    // pressed; both provider queries and the insert
	                                                    // below run synchronously there.
	                                                    @Override
	                                                    public final void onClick(
	                                                            final DialogInterface arg0,
	                                                            final int arg1) {
	                                                        // The click is logged before checking, so duplicates
	                                                        // are counted too.
	                                                        EventLogger.logClick(context,
	                                                                "black_list", "inbox-click");
	                                                        // Matches with PHONE_NUMBERS_EQUAL so differently
	                                                        // formatted forms of a number count as duplicates.
	                                                        Cursor cursor = context.getContentResolver()
	                                                                .query(
	                                                                        BlacklistContract.Blacklist.CONTENT_URI,
	                                                                        new String[] {
	                                                                            "blacker_rid"
	                                                                        },
	                                                                        "PHONE_NUMBERS_EQUAL(blacker_phone,?)",
	                                                                                new String[] {
	                                                                                    selectedItems.address
	                                                                                }, null);

	                                                        // A number already on the blacklist is only
	                                                        // reported; nothing is inserted.
	                                                        if (cursor.getCount() > 0) {
	                                                            // The duplicate message also names the person by
	                                                            // displayName, not by the stored blacklist entry.
	                                                            Toast
	                                                            .makeText(
	                                                                    context,
	                                                                    context
	                                                                    .getString(
	                                                                            R.string.add_duplicate_person_to_black_list,
	                                                                            selectedItems.displayName),
	                                                                            Toast.LENGTH_SHORT)
	                                                                            .show();
	                                                            // The cursor is closed on both branches, before the
	                                                            // early return here and before continuing in the
	                                                            // else branch.
	                                                            cursor.close();
	                                                            return;
	                                                        } else {
	                                                            cursor.close();
	                                                        }

	                                                        // Starts as the conversation address and is replaced
	                                                        // only if the contacts query below finds a match.
	                                                        String phonenumber = selectedItems.address;
	                                                        // The sid is taken from the conversation address
	                                                        // before it may be replaced below.
	                                                        String sid = ViewUtils
	                                                        .toSid(phonenumber);
	                                                        // A second lookup, this time against the app's
	                                                        // contacts table, using the same number comparison
	                                                        // as the duplicate check.
	                                                        Cursor c = context
	                                                        .getContentResolver()
	                                                        .query(
	                                                                YouniContracts.ContactsTable.contactsUri,
	                                                                new String[] {
	                                                                    "phone_number"
	                                                                },
	                                                                "PHONE_NUMBERS_EQUAL(phone_number,?)",
	                                                                        new String[] {
	                                                                            phonenumber
	                                                                        },
	                                                                        null);
	                                                        // Prefers the number as stored in contacts; if none
	                                                        // matches, the conversation address is kept.
	                                                        if (c.moveToNext()) {
	                                                            // Only the first matching row is used when several
	                                                            // contacts share an equal number.
	                                                            phonenumber = c
	                                                            .getString(0);
	                                                        }
	                                                        c.close();
	                                                        // The new row combines four values: blacker_rid from
	                                                        // memberNames, blacker_name from displayName,
	                                                        // blacker_phone from the resolved number and
	                                                        // blacker_sid from the original address. For
	                                                        // example, if contacts store the number in another
	                                                        // format, blacker_phone keeps that stored form while
	                                                        // blacker_sid is still derived from the raw
	                                                        // conversation address.
	                                                        ContentValues cv = new ContentValues();
	                                                        cv
	                                                        .put(
	                                                                "blacker_rid",
	                                                                selectedItems.memberNames);
	                                                        cv
	                                                        .put(
	                                                                "blacker_name",
	                                                                selectedItems.displayName);
	                                                        cv
	                                                        .put(
	                                                                "blacker_phone",
	                                                                phonenumber);
	                                                        cv.put("blacker_sid",sid);
	                                                        
	                                                        // insert returns the new row's uri, or null when the
	                                                        // provider does not add the row.
	                                                        Uri result = context
	                                                        .getContentResolver()
	                                                        .insert(
	                                                                BlacklistContract.Blacklist.CONTENT_URI,
	                                                                cv);
	                                                        // Statistics and backup are refreshed only when the
	                                                        // insert returned a row uri.
	                                                        if (result != null) {
	                                                            Toast
	                                                            .makeText(
	                                                                    context,
	                                                                    R.string.add_to_black_list_succeed,
	                                                                    Toast.LENGTH_SHORT)
	                                                                    .show();
	                                                            // The logged value is the resolved number, so it may
	                                                            // differ in form from the conversation address.
	                                                            EventLogger
	                                                            .logEventWithValue(
	                                                                    context,
	                                                                    "black_list",
	                                                                    "inbox",
	                                                                    phonenumber);
	                                                            // Recomputes the blacklist statistics from the
	                                                            // provider after the new row exists.
	                                                            SettingsBlackListActivity
	                                                            .queryStatistics(context
	                                                                    .getContentResolver());
	                                                            // Uses the application context, which outlives the
	                                                            // activity that hosts this dialog.
	                                                            BackupRestoreHelper
	                                                            .backupBlackContacts(context.getApplicationContext());
	                                                        } else {
	                                                            // On failure only a toast is shown; no event is
	                                                            // logged and no backup is made.
	                                                            Toast
	                                                            .makeText(
	                                                                    context,
	                                                                    R.string.add_to_black_list_failed,
	                                                                    Toast.LENGTH_SHORT)
	                                                                    .show();
	                                                        }
	                                                    }
	                                                }).create();
			           // Not cancelable, so only the two buttons close it.
			           setCancelable(false);
			           // The blacklist dialog has both buttons; nothing else is set on it after
			           // this point.
			           break;
			case 1:
				 // This dialog has only a positive button, so the back key is its only other way
				 // to close.
				 dialog = new WineAlertDialog.Builder(context).
			                setTitleResId(R.string.set_as_default_sms_message_title).
			                setAlertIcon(android.R.drawable.ic_dialog_alert).
			                setMessage(context.getString(R.string.set_as_default_sms_message)).
			                setPositiveButton(R.string.set_as_default_sms_ok, new DialogInterface.OnClickListener(){
			                    @Override
			                    public final void onClick(DialogInterface dialog, final int which){
			                        // The running app's own package name, which the system intent
			                        // needs to know which app to make default.
			                        String pkg = context.getPackageName();
			                        // Asks the system to make this package the default SMS app.
			                        final Intent ptt = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
									// The system reads the target package from the "package" extra
									// of this intent.
									ptt.putExtra("package", pkg);
									// Launched through the fragment, so it needs the fragment to
									// still be attached when the button is pressed.
									startActivity(ptt);
			                    }
			                }).create();
				 // Only outside touches are blocked; the back key can still close it.
				 dialog.setCanceledOnTouchOutside(false);
				 break;
			default:
				// Any id other than 0 or 1 is a programming error.
				throw new IllegalArgumentException("unkown dialog id:" + dialogId);
			}
			}
			// Returns the built dialog, or null when no activity was attached.
			return dialog;
	}
}
