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
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveChatActivity;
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
		findViewById(R.id.btn_archive).setOnClickListener(new OpenArchiveClick(this));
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
		runOnUiThread(new AppendMessageTask(this, message));
	}

	final void onStorageUnavailable() {
		runOnUiThread(new StorageUnavailableToast(this));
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
				.setTitle(R.string.info)
				.setMessage(getString(R.string.tosms_noauto_offline, name, sendSms))
				.setPositiveButton(sendSms, new SendAsSmsClick(this, text))
				.setNegativeButton(android.R.string.cancel, new SendAsSmsCancelClick(this))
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
					.setTitle(R.string.location_dialog_no_network_service_title)
					.setMessage(R.string.location_dialog_no_network_service_content)
					.setPositiveButton(R.string.location_dialog_no_network_service_btn_set_now,
							new WirelessSettingsClick(this))
					.setNegativeButton(R.string.location_dialog_no_location_service_btn_cancle,
							new CancelDialogClick(this)).create();
		case 3:
			return new YNAlertDialog.Builder(this)
					.setTitle(R.string.location_dialog_no_location_service_title)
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
							new CancelDialogClick(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	static final class OpenArchiveClick
		implements android.view.View.OnClickListener
	{
		final BaseChatActivity activity;

		OpenArchiveClick(BaseChatActivity chatactivity)
		{
			activity = chatactivity;
		}

		@Override
		public final void onClick(View view)
		{
			// These two calls run before the archive screen is started, with their results unused.
			AppContext.getInstance();
			ArHelper.checkArchiveStorage();
			Intent intent = new Intent(activity, ArchiveChatActivity.class);
			// Passes the primary or secondary number under the "number" extra, as the chat info
			// chooses.
			if(activity.chatInfo.usePrimaryNumber())
				intent.putExtra("number", activity.chatInfo.getPrimaryNumber());
			else
				intent.putExtra("number", activity.chatInfo.getSecondaryNumber());
			activity.startActivity(intent);
		}
	}

	static final class AppendMessageTask implements Runnable
	{
		final BaseChatActivity activity;
		private final MessageObject message;

		AppendMessageTask(BaseChatActivity chatactivity, MessageObject chatmessage)
		{
			activity = chatactivity;
			message = chatmessage;
		}

		@Override
		public final void run()
		{
			// Adds the message to the adapter, then refreshes so the list shows it; both calls reach
			// the adapter's state.
			activity.adapter.addItem(message);
			activity.adapter.notifyDataSetChanged();
		}
	}

	static final class StorageUnavailableToast
		implements Runnable
	{
		final BaseChatActivity activity;

		StorageUnavailableToast(BaseChatActivity chatactivity)
		{
			activity = chatactivity;
		}

		@Override
		public final void run()
		{
			// Shows a short toast, as the duration argument is 0.
			Toast.makeText(activity, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
		}
	}

	static final class WirelessSettingsClick
		implements android.content.DialogInterface.OnClickListener
	{
		final BaseChatActivity activity;

		WirelessSettingsClick(BaseChatActivity chatactivity)
		{
			activity = chatactivity;
		}

		@Override
		public final void onClick(DialogInterface dialoginterface, int i)
		{
			// Runs the activity's action with no argument when the dialog button is pressed.
			activity.performAction();
		}
	}

	static final class CancelDialogClick
		implements android.content.DialogInterface.OnClickListener
	{
		final BaseChatActivity activity;

		CancelDialogClick(BaseChatActivity chatactivity)
		{
			activity = chatactivity;
		}

		@Override
		public final void onClick(DialogInterface dialoginterface, int i)
		{
			// Only cancels the dialog; the activity is left unchanged.
			dialoginterface.cancel();
		}
	}

	static final class SendAsSmsClick
		implements android.content.DialogInterface.OnClickListener
	{
		final BaseChatActivity activity;
		private final String text;

		SendAsSmsClick(BaseChatActivity chatactivity, String s)
		{
			activity = chatactivity;
			text = s;
		}

		@Override
		public final void onClick(DialogInterface dialoginterface, int i)
		{
			// Passes the string captured when this listener was built to the activity's action.
			activity.performAction(text);
		}
	}

	static final class SendAsSmsCancelClick
		implements android.content.DialogInterface.OnClickListener
	{
		final BaseChatActivity activity;

		SendAsSmsCancelClick(BaseChatActivity chatactivity)
		{
			activity = chatactivity;
		}

		@Override
		public final void onClick(DialogInterface dialoginterface, int i)
		{
			// Only cancels the dialog; the activity is left unchanged.
			dialoginterface.cancel();
		}
	}
}
