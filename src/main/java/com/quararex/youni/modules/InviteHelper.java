package com.quararex.youni.modules;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.R;
import com.quararex.youni.modules.ContactManager.ContactInfo;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.wizard.InvitePageActivity;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.NumberFormatUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Inviting friends who don't use the app yet: who to suggest (the contacts without the app that
 * the user talks to most), the invitation texts the server configures, sending the invitation
 * SMS, and remembering who was invited and how the invite page was answered.
 */
public final class InviteHelper {

	/** How many friends the invite page suggests. */
	static final int PAGE_SIZE = 5;

	private static final String PREFS = "invite_config";
	private static final String RECORDS = "invite_records";

	private InviteHelper() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the invitation texts of the client configuration: "invite_message" for friends who
	 * never used the app and "runoff_invite_message" for those who left it.
	 */
	public static void saveInviteConfig(Context context, JSONObject config) {
		if (config == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs(context).edit();
		if (config.has("invite_message")) {
			editor.putString("invite_message", config.optString("invite_message"));
		}
		if (config.has("runoff_invite_message")) {
			editor.putString("runoff_invite_message", config.optString("runoff_invite_message"));
		}
		editor.commit();
	}

	public static String getInviteMessage(Context context) {
		String message = prefs(context).getString("invite_message", null);
		return TextUtils.isEmpty(message) ? context.getString(R.string.smart_invitation_message) : message;
	}

	/** For friends who used the app before; the common invitation when none is configured. */
	public static String getRunoffInviteMessage(Context context) {
		String message = prefs(context).getString("runoff_invite_message", null);
		return TextUtils.isEmpty(message) ? getInviteMessage(context) : message;
	}

	/**
	 * The friends to suggest: contacts of the address book without the app, most contacted
	 * first. With cached the list kept by the last refresh is used while there is one.
	 */
	public static ArrayList<ContactInfo> getInviteContacts(Context context, boolean cached) {
		if (cached) {
			ArrayList<ContactInfo> saved = readSaved(context);
			if (saved != null) {
				return saved;
			}
		}
		ArrayList<ContactInfo> contacts = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
					new String[] { "phone_number", "display_name" },
					"contact_type = 0 AND contact_id > 0 AND times_contacted > 0", null,
					"times_contacted DESC");
			if (c != null) {
				contacts = collect(c);
			}
		} catch (RuntimeException e) {
			// the contacts table is not there yet
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contacts == null || contacts.isEmpty() ? null : contacts;
	}

	/** Falls back to the people the user exchanged most SMS with; null when there are none. */
	public static ArrayList<ContactInfo> getMmsContacts(Context context) {
		ArrayList<ContactInfo> contacts = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://sms/"),
					new String[] { "address", "address" }, null, null, "date DESC");
			if (c != null) {
				contacts = collect(c);
			}
		} catch (RuntimeException e) {
			// no SMS provider
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contacts == null || contacts.isEmpty() ? null : contacts;
	}

	/** Rows of (number, name), each number once, at most PAGE_SIZE. */
	private static ArrayList<ContactInfo> collect(Cursor c) {
		LinkedHashMap<String, ContactInfo> byNumber = new LinkedHashMap<String, ContactInfo>();
		while (c.moveToNext() && byNumber.size() < PAGE_SIZE) {
			String number = c.getString(0);
			if (TextUtils.isEmpty(number) || NumberFormatUtils.isServiceNumber(number)) {
				continue;
			}
			String key = NumberFormatUtils.normalize(number);
			if (!byNumber.containsKey(key)) {
				String name = c.getString(1);
				byNumber.put(key, new ContactInfo(number, TextUtils.isEmpty(name) ? number : name));
			}
		}
		return new ArrayList<ContactInfo>(byNumber.values());
	}

	/** Keeps the current suggestions for the next invite page. */
	public static void refreshInviteContacts(Context context) {
		ArrayList<ContactInfo> contacts = getInviteContacts(context, false);
		StringBuilder sb = new StringBuilder();
		if (contacts != null) {
			for (ContactInfo info : contacts) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(info.phoneNumber).append('\t').append(info.displayName);
			}
		}
		prefs(context).edit().putString("invite_contacts", sb.toString()).commit();
	}

	private static ArrayList<ContactInfo> readSaved(Context context) {
		String saved = prefs(context).getString("invite_contacts", null);
		if (TextUtils.isEmpty(saved)) {
			return null;
		}
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		for (String line : saved.split("\n")) {
			int tab = line.indexOf('\t');
			if (tab > 0) {
				contacts.add(new ContactInfo(line.substring(0, tab), line.substring(tab + 1)));
			}
		}
		return contacts.isEmpty() ? null : contacts;
	}

	/** Opens the invite page with the current suggestions; without any nothing opens. */
	public static void openInvitePage(Context context) {
		ArrayList<ContactInfo> contacts = getInviteContacts(context, true);
		if (contacts == null) {
			return;
		}
		Intent intent = new Intent(context, InvitePageActivity.class);
		intent.putParcelableArrayListExtra("invite_contacts", contacts);
		intent.putExtra("start_from_invite", true);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The invite page was left without inviting. */
	public static void recordOneClick(Context context) {
		count(context, "invite_page_skipped");
	}

	/** Friends were invited from the invite page. */
	public static void recordTwoClick(Context context) {
		count(context, "invite_page_invited");
	}

	private static void count(Context context, String key) {
		SharedPreferences p = prefs(context);
		p.edit().putInt(key, p.getInt(key, 0) + 1).commit();
	}

	/**
	 * Sends the invitation SMS to each number and remembers the invite under its type. A null
	 * message sends the configured invitation. The SIM is the one the user sends with.
	 */
	public static void sendInviteToNumbers(Context context, String[] numbers, int sim, String message, String type) {
		if (numbers == null) {
			return;
		}
		if (TextUtils.isEmpty(message)) {
			message = getInviteMessage(context);
		}
		DualSimManager sms = DualSimManager.getInstance(context);
		SharedPreferences.Editor records = context.getApplicationContext()
				.getSharedPreferences(RECORDS, Context.MODE_PRIVATE).edit();
		for (String number : numbers) {
			if (TextUtils.isEmpty(number)) {
				continue;
			}
			// on the card the caller chose, else the default one
			if (sim < 0) {
				sms.sendSms(number, null, message, null, null);
			} else {
				sms.sendSmsOnSlot(number, null, message, null, null, sim);
			}
			records.putLong(recordKey(number, type), System.currentTimeMillis());
		}
		records.commit();
	}

	/** Sends one invitation; false when there is no number to send to. */
	public static boolean sendInvite(Context context, String address, int position, String message, String type) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		sendInviteToNumbers(context, new String[] { address }, 0, message, type);
		return true;
	}

	/** Whether the number was already invited in this way. */
	public static boolean hasInviteRecord(Context context, String address, String type) {
		return !TextUtils.isEmpty(address) && context.getApplicationContext()
				.getSharedPreferences(RECORDS, Context.MODE_PRIVATE).contains(recordKey(address, type));
	}

	private static String recordKey(String number, String type) {
		return type + ":" + NumberFormatUtils.normalize(number);
	}

	public static void notifyInviteSent(Context context) {
		Toast.makeText(context, R.string.invitation_message_sended, Toast.LENGTH_SHORT).show();
	}

	/** Counts an invite event; label is the invite's type and the invited numbers. */
	public static void reportInviteStats(Context context, String event, String type, String numbers) {
		EventLogger.logEvent(context, event, type, numbers);
	}

	/**
	 * Asks whether to send the invitation SMS to the number; OK sends it (as sendInvite) and then
	 * calls listener, when there is one.
	 */
	public static Dialog buildInviteDialog(final Context context, final String address, final int sim,
			final String type, final DialogInterface.OnClickListener listener) {
		return new YNAlertDialog.Builder(context).setTitle(R.string.contacts_list_menu_invite_friend)
				.setMessage(getInviteMessage(context))
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (sendInvite(context, address, sim, null, type)) {
							notifyInviteSent(context);
						}
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
	}

	/** Remembers that the number was offered the invite in this way (hasInviteRecord sees it). */
	public static void recordInviteEvent(Context context, String address, String type) {
		if (!TextUtils.isEmpty(address)) {
			context.getApplicationContext().getSharedPreferences(RECORDS, Context.MODE_PRIVATE).edit()
					.putLong(recordKey(address, type), System.currentTimeMillis()).commit();
		}
	}
}
