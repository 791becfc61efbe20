/*
 * Keeps money-message records in a content provider table, keyed by their code, with an in-memory
 * cache in front of it. It also builds and parses the message text that carries such a code. A
 * record is first saved under its outbox message id and later re-keyed to the real cash code
 * through changeRecordCode, so the cache and the code column change together. The same class shows
 * the retry dialog for an unsent transfer. It also persists, per batch session id, the receivers
 * whose transfers failed, as a JSON array in the UI preferences.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MoneyMsgStore {

	/**
	 * Keyed by record.content, which is the cash code or, before a code arrives, the message id.
	 * ConcurrentHashMap rejects null keys, so findRecord throws NullPointerException on a null
	 * code.
	 */
	private static ConcurrentHashMap<String, MoneyMsgRecord> recordCache = new ConcurrentHashMap<String, MoneyMsgRecord>();
	/**
	 * The order of these columns fixes the cursor indices read in findRecord, so reordering them
	 * means changing those getString and getInt calls.
	 */
	private static final String[] queryColumns = { "sender", "receiver", "amount", "trade_serial", "cash_id", "status", "cash_type", "words" };

	public static void saveRecord(Context context, MoneyMsgRecord record) {
		ContentValues values = new ContentValues();
		values.put("sender", record.senderNumber);
		values.put("receiver", record.receiverNumber);
		values.put("amount", record.amountText);
		values.put("trade_serial", record.serial);
		values.put("cash_id", record.cashId);
		values.put("code", record.content);
		values.put("status", record.status);
		values.put("cash_type", record.kind);
		values.put("words", record.payload);

		// Searching the database as well lets an existing row be updated even when it was not
		// cached, and a hit also puts that row into the cache.
		MoneyMsgRecord current = findRecord(context, record.content, true);
		if (current != null) {
			ContentResolver cr = context.getContentResolver();
			cr.update(MoneyProviderContract.MsgRecordColumns.CONTENT_URI, values,
					"code = ?", new String[] { record.content });
			// The cached instance is kept and handed the new record through copyFrom rather than
			// being replaced by it.
			current.copyFrom(record);
		} else {
			ContentResolver cr = context.getContentResolver();
			cr.insert(MoneyProviderContract.MsgRecordColumns.CONTENT_URI, values);
			recordCache.put(record.content, record);
		}
	}

	public static void changeRecordCode(Context context, String code, MoneyMsgRecord record) {
		ContentValues values = new ContentValues();
		values.put("code", code);

		ContentResolver cr = context.getContentResolver();
		// The update matches on the old content, so it has to run before record.content is
		// reassigned below.
		cr.update(MoneyProviderContract.MsgRecordColumns.CONTENT_URI, values, "code = ?",
				new String[] { record.content });

		// Removing the old key and adding the new one keeps the cache in step with the code
		// column. For example, a record cached under "1234", its message id, ends up only under
		// its cash code.
		recordCache.remove(record.content);
		record.content = code;
		recordCache.put(code, record);
	}

	/**
	 * Returns the cached record if there is one. Otherwise, when searchDb is true, it loads the
	 * first matching row and caches it; with no match, or with searchDb false, it returns null.
	 * The record's content is set from the argument and is not read back from the row.
	 */
	public static MoneyMsgRecord findRecord(Context context, String code, boolean searchDb) {
		MoneyMsgRecord record;
		if (recordCache.containsKey(code)) {
			record = recordCache.get(code);
		} else if (searchDb) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(MoneyProviderContract.MsgRecordColumns.CONTENT_URI, queryColumns,
					"code = ?", new String[] { code }, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					record = new MoneyMsgRecord();
					record.senderNumber = cursor.getString(0);
					record.receiverNumber = cursor.getString(1);
					record.amountText = cursor.getString(2);
					record.serial = cursor.getString(3);
					record.cashId = cursor.getInt(4);
					record.status = cursor.getInt(5);
					record.kind = cursor.getInt(6);
					record.payload = cursor.getString(7);
					record.content = code;

					recordCache.put(code, record);
				} else {
					record = null;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			record = null;
		}

		return record;
	}

	public static String buildCashMessage(Context context, String code, String amount) {
		String prefix = context.getString(R.string.qp_money_msg_cash_text, amount);
		// Codes shorter than 12 characters get a leading 'c'. An 11-character code thus becomes a
		// 12-character token that parseMoneyMessage can match, and the empty code used for outbox
		// drafts becomes just "c".
		String number = context.getString(R.string.qp_money_msg_code_text, code.length() < 12 ? "c" + code : code);
		String suffix = '(' + context.getString(R.string.qp_money_msg_cash_hint_text) + ')';
		return prefix + number + suffix;
	}

	public static String buildNoteMessage(Context context, String code, String amount) {
		String prefix = context.getString(R.string.qp_money_msg_note_text, amount);
		// Same rule as buildCashMessage, but with an 'n' prefix and the note texts.
		String number = context.getString(R.string.qp_money_msg_code_text, code.length() < 12 ? "n" + code : code);
		String suffix = '(' + context.getString(R.string.qp_money_msg_note_hint_text) + ')';
		return prefix + number + suffix;
	}

	public static MoneyMsgRecord parseMoneyMessage(Context context, String body, long messageId) {
		MoneyMsgRecord record;

		// The code text resource is filled with a group of exactly 12 letters or digits, so only
		// bodies whose code reaches 12 characters are parsed. A draft body holding just "c" does
		// not match.
		String pattern = ".*?" + context.getString(R.string.qp_money_msg_code_text, "([0-9a-zA-Z]{12})") + "";
		Matcher m = Pattern.compile(pattern).matcher(body);
		if (m.find()) {
			record = new MoneyMsgRecord();
			String code = body.substring(m.start(1), m.end(1));
			// A code of twelve zeros is replaced by the message id, which is the key a sent record
			// carries before its cash code is assigned.
			if ("000000000000".equals(code)) {
				code = "" + messageId;
			}
			record.setContent(code);

			// Only the cache is searched here (searchDb is false), never the database.
			record.copyFrom(findRecord(context, record.content, false));
		} else {
			record = null;
		}

		return record;
	}

	public static void showRetryDialog(final Context context, final MoneyMsgRecord record) {
		// The dialog appears only for a record with an attached message and a type value of 5, and
		// only when that message has a non-zero id.
		if (record.message != null && record.getTypeValue() == 5) {
			final long messageId = record.message.getMessageId();
			if (messageId != 0) {
				String receiveName = ContactFinder.getDisplayName(record.receiverNumber, null);
				String tip = context.getString(R.string.qp_money_msg_fail_hint, receiveName, record.amountText);
				new WineAlertDialog.Builder(context).setTitleResId(R.string.qp_message_tip).setMessage(tip)
						.setPositiveButton(R.string.qp_retry, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// The retry runs on the application context and passes the
								// record's current key together with the message id on to
								// retrySend.
								MoneyTransfer.retrySendAsync(context.getApplicationContext(), record.content, messageId);
							}
						}).setNegativeButton(R.string.qp_cancle, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create().show();
			}
		}
	}

	/**
	 * Each receiver is stored as its own single-key object mapping receiver to serial. A null
	 * serial is written as an empty string, because JSONObject.put with a null value removes the
	 * key instead.
	 */
	public static void saveFailedTransfers(Context context, String sessionId, HashMap<String, String> failedTransfers) {
		JSONArray data = new JSONArray();
		for (Map.Entry<String, String> record : failedTransfers.entrySet()) {
			JSONObject jsonRecord = new JSONObject();
			try {
				String tradeSerial = record.getValue();
				if (tradeSerial == null) {
					tradeSerial = "";
				}
				jsonRecord.put(record.getKey(), tradeSerial);
				data.put(jsonRecord);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SharedPreferences prefs = PreferencesHelper.getUiPreferences(context);
		// commit writes synchronously. The key suffix is the batch session id, which MoneyTransfer
		// also puts in each message's subject.
		prefs.edit().putString("qp_failed_transfer_info_" + sessionId, data.toString()).commit();
	}

	public static void clearFailedTransfers(Context context, String sessionId) {
		SharedPreferences prefs = PreferencesHelper.getUiPreferences(context);
		prefs.edit().remove("qp_failed_transfer_info_" + sessionId).commit();
	}

	public static HashMap<String, String> loadFailedTransfers(Context context, String sessionId) {
		HashMap<String, String> ret = null;

		SharedPreferences prefs = PreferencesHelper.getUiPreferences(context);
		// Returns null when nothing is stored, when the stored array is empty, or when it fails to
		// parse. Otherwise it merges every single-key object into one map, and a later duplicate
		// receiver overwrites an earlier one.
		if (prefs.contains("qp_failed_transfer_info_" + sessionId)) {
			String array = prefs.getString("qp_failed_transfer_info_" + sessionId, null);
			if (array != null) {
				try {
					JSONArray data = new JSONArray(array);
					int size = data.length();
					if (size != 0) {
						ret = new HashMap<String, String>(size);
						for (int i = 0; i < size; ++i) {
							JSONObject jsonRecord = data.getJSONObject(i);
							Iterator<String> ii = jsonRecord.keys();
							while (ii.hasNext()) {
								String phone = ii.next();
								ret.put(phone, jsonRecord.getString(phone));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ret = null;
				}
			}
		}

		return ret;
	}
}
