package com.quararex.youni.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.NumberFormatUtils;

/**
 * Base of the chat screens built on the sliding gesture panels: the message list, the input
 * view, the title, the archive button and the dialogs every chat shows. The subclass sets the
 * layout and calls initViews.
 */
public class BaseChatActivity extends BaseGestureActivity implements View.OnClickListener {

	/**
	 * The numbers of the peer: the primary is the chat's address, the secondary the phone number
	 * of the same contact. An address that is no phone number (a youni id) is reached through the
	 * secondary one where there is one.
	 */
	static final class ChatInfo {
		String primaryNumber;
		String secondaryNumber;

		final boolean usePrimaryNumber() {
			return TextUtils.isEmpty(secondaryNumber) || !NumberFormatUtils.isNonPhoneNumber(primaryNumber);
		}

		final String getPrimaryNumber() {
			return primaryNumber;
		}

		final String getSecondaryNumber() {
			return secondaryNumber;
		}
	}

	final ChatInfo chatInfo = new ChatInfo();
	MessageListAdapter adapter;
	ListView listView;
	NewInputViewWithOneRow inputView;
	TextView titleView;
	ViewAnimator switcher;
	protected int entrance = -1;
	protected boolean busy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Looks up the views every chat layout holds.
	 */
	protected void initViews() {
		listView = (ListView) findViewById(R.id.list);
		inputView = (NewInputViewWithOneRow) findViewById(R.id.input);
		titleView = (TextView) findViewById(R.id.title_text);
		switcher = (ViewAnimator) findViewById(R.id.chatactivity_switcher);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_archive).setOnClickListener(new BaseChatActivity$6(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.registerActivity(this);
		ActivityStack.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			ActivityStack.clearCurrentActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			onBackPressed();
		}
	}

	public final ListView getMessageList() {
		return listView;
	}

	public final ListAdapter getListAdapter() {
		return adapter;
	}

	public final String getInputText() {
		return inputView.getInputText().toString();
	}

	public void setInputText(String text) {
		inputView.setInputText(text);
	}

	/**
	 * Closes the emotion panel and the keyboard, so a popup opened over the chat is not covered.
	 */
	public void dismissPopups() {
		inputView.hideEmotions();
		inputView.hideKeyboard();
	}

	/**
	 * While busy (several images being prepared) the input takes no new send.
	 */
	public final void setBusy(boolean busy) {
		this.busy = busy;
		inputView.setSendEnabled(!busy);
	}

	/**
	 * Shows a message that was sent from this screen before the list reloads it from the store.
	 */
	final void appendMessage(MessageObject message) {
		runOnUiThread(new BaseChatActivity$32(this, message));
	}

	final void onStorageUnavailable() {
		runOnUiThread(new BaseChatActivity$8(this));
	}

	public final void showNetworkUnavailableDialog() {
		showDialog(2);
	}

	public final void onLocationProvidersDisabled() {
		showDialog(3);
	}

	public final void onLocateUnavailable() {
		showDialog(2);
	}

	/**
	 * Offers to send a text as an SMS when the peer can't get it as a youni message now.
	 */
	final void showSendAsSmsDialog(String text, String name) {
		String sendSms = getString(R.string.tosms_text_send_sms);
		new YNAlertDialog.Builder(this)
				.setTitle2(R.string.info)
				.setMessage(getString(R.string.tosms_noauto_offline, name, sendSms))
				.setPositiveButton(sendSms, new BaseChatActivity$36(this, text))
				.setNegativeButton(android.R.string.cancel, new BaseChatActivity$37(this))
				.create().show();
	}

	/**
	 * The no-network dialog's button: the wireless settings.
	 */
	final void performAction() {
		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * The send-as-SMS dialog's button.
	 */
	final void performAction(String text) {
		sendAsSms(text);
	}

	protected void sendAsSms(String text) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			return new YNAlertDialog.Builder(this)
					.setTitle2(R.string.location_dialog_no_network_service_title)
					.setMessage(R.string.location_dialog_no_network_service_content)
					.setPositiveButton(R.string.location_dialog_no_network_service_btn_set_now,
							new BaseChatActivity$34(this))
					.setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
							new BaseChatActivity$35(this)).create();
		case 3:
			return new YNAlertDialog.Builder(this)
					.setTitle2(R.string.location_dialog_no_location_service_title)
					.setMessage(R.string.location_dialog_no_location_service_content)
					.setPositiveButton(R.string.location_dialog_no_location_service_btn_set_now,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							})
					.setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
							new BaseChatActivity$35(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
