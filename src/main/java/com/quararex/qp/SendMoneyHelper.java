/*
 * Static helpers for sending money. They fetch the JSON at ApiEndpoints.queryBalancePath, show a
 * money-note share dialog that then opens a one-to-one, group or room chat, and start the
 * send-money screen. Others obtain a session and token before member info, and check and name
 * receivers. Chat opening builds a ConversationInfo and picks GroupChatActivity for more than one
 * recipient, ChatActivity otherwise. Receiver checks compare against the user's own number after
 * getSelfMobileNumber strips its country prefix.
 */
package com.quararex.qp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.MsgNoteView;
import com.quararex.qp.modules.sendmoney.QpSendMoneyActivity;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

public final class SendMoneyHelper {

	/**
	 * Receives the raw JSON response of fetchBankList.
	 */
	public interface JsonCallback {
		public void onResult(JSONObject result);
	}

	/**
	 * The response is passed unchanged to the caller's callback. That callback is invoked without
	 * a null check, so it must not be null.
	 */
	public static void fetchBankList(final JsonCallback callback) {
		String url = ApiEndpoints.queryBalancePath;
		QpHttpClient client = new QpHttpClient(QpSdk.getContext());
		client.requestAsync(url, null, null,
				new QpRequest.JsonResponseCallback() {
					@Override
					public void doResponse(JSONObject paramJSONObject) {
						callback.onResult(paramJSONObject);
					}
		});
	}

	/**
	 * Shows the note in a confirm dialog. OK builds the message body from the record's content and
	 * amount text, opens the chat with it prefilled, and finishes the activity. Cancel only
	 * dismisses the dialog.
	 */
	public static void shareMoneyNote(final Activity activity,
			final MoneyMsgRecord record, final String[] receivers) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(
				R.layout.qp_message_list_item_money_msg_note, null);
		// The inflated layout's root must be a MsgNoteView, or this cast throws
		// ClassCastException.
		MsgNoteView msgNoteView = (MsgNoteView) view;
		msgNoteView.setTag(record);
		msgNoteView.hideShareTitle();
		msgNoteView.bind(record);
		// The record is marked not new before the user confirms, so cancelling does not undo it.
		record.isNew = false;
		new WineAlertDialog.Builder(activity)
				.setMessageResId(R.string.qp_share_cash)
				.setCustomView(msgNoteView)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								String body = MoneyMsgStore.buildNoteMessage(activity, record.content, record.amountText);
								openChatWithAttachment(activity, receivers, body, null);
								activity.finish();
							}
				})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								paramDialogInterface.dismiss();
							}
				}).create().show();
	}

	/**
	 * Same flow as shareMoneyNote, but with YNAlertDialog and a room target. OK opens
	 * NewMucChatActivity with the room as a parcelable, the note body as sms_body and is_send set
	 * to true.
	 */
	public static void shareMoneyNoteToRoom(final Activity activity,
			final MoneyMsgRecord record, final RoomItem room) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(
				R.layout.qp_message_list_item_money_msg_note, null);
		MsgNoteView msgNoteView = (MsgNoteView) view;
		msgNoteView.setTag(record);
		msgNoteView.hideShareTitle();
		msgNoteView.bind(record);
		record.isNew = false;
		new YNAlertDialog.Builder(activity)
				.setMessage(R.string.qp_share_cash)
				.setView(msgNoteView)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								Context ctx = activity;
								Bundle extras = new Bundle();
								extras.putParcelable("room", room);
								String body = MoneyMsgStore.buildNoteMessage(activity, record.content, record.amountText);
								Intent intent = new Intent(ctx,
										NewMucChatActivity.class);
								intent.putExtra("sms_body", body);
								intent.putExtra("is_send", true);
								intent.putExtras(extras);
								ctx.startActivity(intent);
								activity.finish();
							}
				})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								paramDialogInterface.dismiss();
							}
				}).create().show();
	}
	
	/**
	 * Wraps the single address in a one-element receivers array.
	 */
	public static void startSendMoney(final Activity activity, final String from) {
		startSendMoneyTo(activity, new String[] { from });
	}

	public static void startSendMoneyTo(final Activity activity, final String[] receivers) {
		QpEventReporter.report(activity.getApplicationContext(), "qp_into_send_money",
				"from_chat");
		Intent localIntent = new Intent(activity, QpSendMoneyActivity.class);
		localIntent.putExtra("receivers", receivers);
		localIntent.putExtra("from_chat", true);
		// Started for a result with request code 500, so the calling activity sees the outcome
		// under 500 in onActivityResult.
		activity.startActivityForResult(localIntent, 500);
	}
	
	/**
	 * Returns the package versionCode, or 110 when the package manager is null or the package is
	 * not found.
	 */
	public static int getAppVersionCode() {
		int localInt = 110;
		PackageManager pckMgr = QpSdk.getContext().getPackageManager();
		if (pckMgr != null) {
			try {
				PackageInfo localPackageInfo = pckMgr.getPackageInfo(QpSdk
						.getContext().getPackageName(), 0);
				localInt = localPackageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return localInt;
	}
	
	public static String getSelfMobileNumber() {
		String str = AccountUtils.getSelfPhoneNumber();
		// 去掉国家码前缀
		if ((str.startsWith("+86")) || (str.startsWith("0086"))
				|| (str.startsWith("86"))) {
			// Cuts everything up to and including the first '6'. "+86" followed by N gives N,
			// because that '6' is at index 2; "0086" + N and "86" + N also give N.
			str = str.substring(1 + str.indexOf("6"));
		}
		String log = "selfMobileNumber=" + str;
		DebugLog.flush();
		return str;
	}

	public static void initBankList() {
		// Does nothing when DeviceInfo.getToken() is true. Otherwise it requests a token, and on a
		// 200 result it fetches member info.
		if (DeviceInfo.getToken()) return;
		final TokenManager.TokenCallback callback = new TokenManager.TokenCallback() {
			@Override
			public void onResult(int paramInt, String paramString) {
				if (200 == paramInt) {
					TokenManager.getInstance().fetchMemberInfo((QpRequest.JsonResponseCallback) null);
				}
			}
		};
		// Without a ticket, a session for the user's own number is requested first, and the token
		// is asked for only when that returns 200. Any non-200 result ends the chain without a
		// callback to anyone.
		if (!DeviceInfo.getTicket()) {
			SessionManager.getInstance().requestSession(getSelfMobileNumber(),
					new SessionManager.ResultCallback() {
				@Override
				public void onResult(int paramInt, String paramString) {
					if (paramInt == 200)
						TokenManager.getInstance().requestToken(callback);

				}
			});
			return;
		}
		TokenManager.getInstance().requestToken(callback);
	}

	/**
	 * recipients must be non-empty. The first entry becomes the address and the source of the
	 * display name, and the full array is kept only when there is more than one.
	 */
	public static void openChat(Context context, String[] recipients) {
		ConversationInfo cInfo = new ConversationInfo();
		if (recipients.length > 1) {
			cInfo.recipients = recipients;
		}
		cInfo.address = recipients[0];
		cInfo.resolveDisplayName(context, recipients[0]);
		Intent intent = null;
		if (recipients.length > 1) {
			intent = new Intent(context, GroupChatActivity.class);
		} else {
			intent = new Intent(context, ChatActivity.class);
		}
		// With clear-top, an existing chat activity is brought up
		// instead of stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("item", cInfo);
		context.startActivity(intent);
	}

	/**
	 * Same conversation setup as openChat, plus a MessageObject marked read and dated now. It
	 * carries the body and, when given, the attachment with its filename as subject, and travels
	 * as the "messageobject" extra. Unlike openChat, no display name is resolved here.
	 */
	public static void openChatWithAttachment(Context context, String[] receivers, String body, AttachmentRecord ar) {
		ConversationInfo conInfo = new ConversationInfo();
		if (receivers.length > 1) {
			conInfo.recipients = receivers;
		}
		
		conInfo.address = receivers[0];
		MessageObject msgObj = new MessageObject();
		msgObj.setAddress(receivers[0]);
		msgObj.setGroupAddresses(receivers);
		msgObj.setBody(body);
		msgObj.setRead(true);
		msgObj.setGroup(receivers.length > 1);
		msgObj.setDate(Long.valueOf(System.currentTimeMillis()));
		msgObj.setSecretary(false);
		if (ar != null) {
			msgObj.setSubject(ar.getFilename());
			msgObj.setAttachment(ar);
		}
		Intent intent = null;
		if (receivers.length > 1) {
			intent = new Intent(context, GroupChatActivity.class);
		} else {
			intent = new Intent(context, ChatActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("item", conInfo);
		intent.putExtra("messageobject", msgObj);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * 是否打开了单银行卡列表开关
	 */
	public static boolean isSingleBankSwitchOn(final Context context) {
		// Read from the UI preferences; the default is false when the flag was never set.
		return PreferencesHelper.getUiPreferences(context).getBoolean("deposit_banklist_single_switch", false);
	}
	
	/**
	 * Rejects the user's own number, the two fixed numbers below and robot addresses before
	 * running the phone-format check.
	 */
	public static boolean isValidReceiver(String receiver) {
		if (AccountUtils.isSelfNumber(receiver))
			return false;
		if ("520007".equals(receiver))
			return false;
		if ("5208890".equals(receiver))
			return false;

		if (SmsHelper.isRobotAddress(receiver))
			return false;

		// The receiver gets the detailed check when the user's own number is a mobile number.
		boolean detail = PhoneValidator.isMobile(SendMoneyHelper.getSelfMobileNumber());

		// getSelfMobileNumber runs once per receiver, so areValidReceivers reads the user's own
		// number once for each entry.
		return PhoneValidator.isValidPhone(receiver, detail);
	}

	public static boolean areValidReceivers(String[] receivers) {
		// A null or empty array is invalid. Otherwise every receiver must pass, and checking stops
		// at the first failure.
		if (receivers == null || receivers.length == 0)
			return false;
		
		for (String receiver : receivers) {
			if (!isValidReceiver(receiver)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One receiver gives just its display name. With several, names are joined by commas into the
	 * qp_multi_name format together with the total count, as long as the formatted text fits
	 * within qp_receiver_name_max_length at textSize. A textSize of 0 means the
	 * qp_receiver_name_text_size dimension is used.
	 */
	public static String buildReceiverNames(Context context, String[] receivers, float textSize) {
		String names = "";
		if (receivers.length == 1) {
			names = ContactFinder.getDisplayName(receivers[0], null);
		} else {
			Paint paint = new Paint();
			if (textSize == 0) {
				textSize = context.getResources().getDimension(R.dimen.qp_receiver_name_text_size);
			}
			paint.setTextSize(textSize);
			float maxLength = context.getResources().getDimension(R.dimen.qp_receiver_name_max_length);
			StringBuilder sb = new StringBuilder();
			final int toId = receivers.length;
			int lastLength = 0;
			// 名称超出最大宽度时截断到上一个能放下的名称
			for (int i = 0; i < toId; i++) {
				if (i > 0) {
					sb.append(',');
				}
				names = ContactFinder.getDisplayName(receivers[i], null);
				sb.append(names);
				names = context.getString(R.string.qp_multi_name, sb.toString(), toId);
				// lastLength is taken after a name is appended, so on overflow the delete below
				// also removes the separating comma.
				if (paint.measureText(names) <= maxLength) {
					lastLength = sb.length();
				} else {
					// With names A, B and C where "A,B" fits but "A,B,C" does not, the text uses
					// "A,B" with count 3. If even the first name is too wide, it is kept whole.
					if (i > 0) {
						sb.delete(lastLength, sb.length());
						names = context.getString(R.string.qp_multi_name, sb.toString(), toId);
					}
					break;
				}
			}
		}
		
		return names;
	}
}
