/*
 * Shows the SMS rows picked by a comma-separated id list and a thread id, and lets the user resend
 * them one at a time or all at once. onCreateView starts a CursorHandlerThread and then the
 * loader. Each cursor the loader delivers goes to that thread, which looks up a contact for every
 * address into the shared failedInfos map and counts the type 5 rows. It then posts to the UI
 * thread, which hands the cursor to the adapter and updates the resend-all button. Resends run on
 * new plain threads, and a batch of more than one id is grouped in one MsgTransactionClient
 * transaction.
 */
package com.quararex.youni.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.sendmoney.MoneyTransfer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.upload.AttachmentSender;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.inbox.BaseFragment;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ContactFinder.ContactInfo2;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.services.MsgTransactionClient;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ViewUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * adapter, failedInfos and failedCount are shared between the UI thread and the cursor thread, and
 * the resend methods run on further worker threads.
 */
public class GroupChatFailMsgFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	public static final String TAG = GroupChatFailMsgFragment.class.getSimpleName();

	/**
	 * Row adapter whose bindView reads the contact names the cursor thread stored in failedInfos,
	 * and whose resend button starts a resend for that row's id.
	 */
	final class FailedMsgAdapter extends CursorAdapter {
		final class ViewHolder {
			TextView nameView;
			TextView numberView;
			Button resendButton;
			ProgressBar sendProgress;
			ImageView successView;
			
		}
		private LayoutInflater inflater;
		
		public FailedMsgAdapter(Context context) {
			// The cursor starts as null; the handler thread supplies it later through
			// changeCursor.
			super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached as the tag in newView, so no findViewById runs on rebind.
			final ViewHolder holder = (ViewHolder) view.getTag();
			if (cursor != null) {
				// A missing column gives -1, and the part of the row that needs it is then left
				// unbound.
				final int indexAddress = cursor.getColumnIndex("address");
				final int indexMsgId = cursor.getColumnIndex("_id");
				final int typeColIndex = cursor.getColumnIndex("type");
				if (indexAddress != -1) {
					String address = cursor.getString(indexAddress);
					// Only addresses the cursor thread resolved are in the map; any other address
					// is shown as it stands in both text views.
					ContactInfo2 info = failedInfos.get(address);
					if (info != null) {
						// A contact without a display name shows its phone number in both views.
						if (!TextUtils.isEmpty(info.displayName)) {
							holder.nameView.setText(info.displayName);
						} else {
							holder.nameView.setText(info.phoneNumber);
						}
						holder.numberView.setText(info.phoneNumber);
					} else {
						holder.nameView.setText(address);
						holder.numberView.setText(address);
					}
				}
				if (indexMsgId != -1) {
					final long msgId = cursor.getLong(indexMsgId);
					// The listener is set again on every bind because views are recycled, and each
					// one captures the id of the row now bound.
					holder.resendButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startResend(msgId);
						}
					});
				}
				if (typeColIndex != -1) {
					int type = cursor.getInt(typeColIndex);
					// Type 5 shows the resend button, type 4 a progress bar and type 2 a success
					// icon. Any other type leaves the three views as the recycled row last had
					// them.
					switch (type) {
					case 5:
						holder.resendButton.setVisibility(View.VISIBLE);
						holder.sendProgress.setVisibility(View.INVISIBLE);
						holder.successView.setVisibility(View.INVISIBLE);
						break;
					case 4:
						holder.resendButton.setVisibility(View.INVISIBLE);
						holder.sendProgress.setVisibility(View.VISIBLE);
						holder.successView.setVisibility(View.INVISIBLE);
						break;
					case 2:
						holder.resendButton.setVisibility(View.INVISIBLE);
						holder.sendProgress.setVisibility(View.INVISIBLE);
						holder.successView.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * Loading and sending run on a new thread per click, so the database and network calls
		 * stay off the UI thread.
		 */
		protected final void startResend(final long msgId) {
			new Thread() {

				@Override
				public final void run() {
					resendInBackground(msgId);
				}
				
			}.start();
		}

		/**
		 * Reloads the message by its id string and picks a path by type. A type "5" message is
		 * retried as a money message if its body parses as one, and otherwise is marked type 4 and
		 * resent. A message with the given youni id whose subject is an attachment path is sent
		 * again as an attachment. Any other message is left alone.
		 */
		protected final void resendInBackground(final long msgId) {
			String prefix = "" + msgId;
			MessageObject messageObject = MessageSender.getInstance().loadCleanMessage(prefix);
			if (messageObject == null) {
				return;
			}
			// The subject number carries the file name that the emoticon and attachment checks
			// test.
			String file = messageObject.getSubjectNumber();
			if (messageObject != null && "5".equalsIgnoreCase(messageObject.getType())) {
				MoneyMsgRecord record = MoneyMsgStore.parseMoneyMessage(mContext, messageObject.getBody(), messageObject.getMessageId());
				if(record != null){
					MoneyTransfer.retrySendAsync(mContext, record.content, messageObject.getMessageId());
				} else {
					// The row is set to type 4 and protocol youni before sending, and the send
					// only goes ahead if the update changed at least one row.
					messageObject.setType("4");
					ContentValues values = new ContentValues();
					values.put("type", "4");
					values.put("protocol", "youni");
					int updated = AppContext.getInstance().getContentResolver().update(SmsHelper.getSmsUri(messageObject.getMessageId()), values, null, null);
					if (updated > 0){
						if(AttachmentHelper.isEmoticonFile(file)){
					 		// The emoticon file name splits into emotion id, pack name and width.
					 		// The message is only resent when the width part is all digits, so
					 		// that Integer.valueOf cannot throw.
					 		String[] splt = EmotionUtils.splitEmoFileName(file);
					 		if (TextUtils.isDigitsOnly(splt[2])) {
					 			resendMessage(msgId, splt[0], splt[1], Integer.valueOf(splt[2]).intValue(), "", true);
					 		}
					 	} else {
							 MessageSender.getInstance().sendSmsMessage(messageObject);
						 }
					}
				}
		 	}else if ("+7777777".equals(messageObject.getYouniId())
					&& AttachmentHelper.isAttachmentPath(file)) {
				// Attachments need external storage. When it is not mounted, a toast is posted to
				// the UI thread (only while the fragment is attached) and nothing is sent.
				if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
							}
						});
						
					}
					return;
				}
				// The file is queued and the row's service_center is rewritten before the
				// attachment record is looked up and the message is sent.
				AttachmentSender.getInstance().enqueue(file, ChatHelper.getGestureHandler());
				ContentValues values = new ContentValues();
				values.put("service_center", "+666666");
				AppContext.getInstance().getContentResolver().update(SmsHelper.getSmsUri(messageObject.getMessageId()), values, null, null);

				// An existing record for the file name is reused; otherwise one is built from the
				// path and tied to this message id, and if that fails the message is not sent.
				AttachmentRecord attachment = AttachmentDao.findByFilename(AppContext.getInstance(), file);
				if(attachment == null) {
					attachment = AttachmentHelper.createAttachmentFromPath(AppContext.getInstance(), file, msgId);
					if (attachment == null) {
						return;
					}
					messageObject.setAttachment(attachment);
				}else {
					messageObject.setAttachment(attachment);
				}
				AttachmentSender.getInstance().send(messageObject, ChatHelper.getGestureHandler());
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the row layout and caches its five views in a holder stored as the view's
			// tag.
			View view = inflater.inflate(R.layout.item_group_chat_failed_msg, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.nameView);
			holder.numberView = (TextView) view.findViewById(R.id.number);
			holder.resendButton = (Button) view.findViewById(R.id.resend);
			holder.sendProgress = (ProgressBar) view.findViewById(R.id.send_progress);
			holder.successView = (ImageView) view.findViewById(R.id.send_success_view);
			view.setTag(holder);
			return view;
		}

	}
	
	/**
	 * Receives loader cursors off the UI thread so the contact lookups for each address do not
	 * block it; the loader is started on the UI thread once the thread has started.
	 */
	final class CursorHandlerThread extends HandlerThread implements Handler.Callback {
		Handler handler;
		
		public CursorHandlerThread(String name) {
			super(name);
		}

		/**
		 * The handler is created on the first cursor. getLooper needs the thread to be started
		 * already, which onCreateView does before initLoader.
		 */
		public final void sendCursor(Cursor cursor) {
			if (handler == null) {
				handler = new Handler(getLooper(), this);
			}
			Message cursorMsg = handler.obtainMessage(2, cursor);
			handler.sendMessage(cursorMsg);
		}

		@Override
		public final boolean handleMessage(Message msg) {
			boolean returnref = false;
			switch (msg.what) {
			case 2:
				if (msg.obj != null && msg.obj instanceof Cursor) {
					final Cursor cursor = (Cursor) msg.obj;
					// The failed count is rebuilt from zero on each delivery, so a reloaded cursor
					// does not add to the old total.
					failedCount = 0;
					if (adapter != null) {
						if (cursor != null) {
							totalCount = cursor.getCount();
							final int indexAddress = cursor.getColumnIndex("address");
							final int typeColIndex = cursor.getColumnIndex("type");
							// The cursor is walked from its first row to the end, also when
							// the loader hands it again; changeCursor later hands the same
							// cursor to the adapter.
							cursor.moveToPosition(-1);
							while(cursor.moveToNext()) {
								if (indexAddress != -1) {
									String address = cursor.getString(indexAddress);
									ContactInfo2 info = ContactFinder.findContact(address);
									if (info != null) {
										// Entries are only ever added, never removed, so contacts
										// from earlier loads stay in the map.
										failedInfos.put(address, info);
									}
								}
								if (typeColIndex != -1) {
									int type = cursor.getInt(typeColIndex);
									if (type == 5) {
										failedCount++;
									}
								}
							}
						} else {
							totalCount = 0;
							failedCount = 0;
						}
						
						// The UI update is skipped when the fragment is detached. Otherwise the
						// adapter takes the cursor, and the button is shown with the count, for
						// example 3 failed rows fill the label's placeholder with 3, or is hidden
						// when none failed.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									adapter.changeCursor(cursor);
									if (failedCount > 0) {
										resendAllButton.setVisibility(View.VISIBLE);
										resendAllButton.setText(getString(R.string.group_chat_failed_msg_detail_resend_all_btn_txt, failedCount));
									} else {
										resendAllButton.setVisibility(View.GONE);
									}
								}
							});
						}
						
					}
				}
				// A message with what 2 counts as handled even when its object is not a cursor.
				returnref = true;
				break;

			default:
				break;
			}
			return returnref;
		}
		
	}

	private View rootView;
	private Button backButton;
	private ListView listView;
	FailedMsgAdapter adapter;
	CursorHandlerThread handlerThread;
	Button resendAllButton;
	/**
	 * Synchronized map, written on the cursor thread and read by bindView on the UI thread.
	 */
	Map<String, ContactInfo2> failedInfos;
	
	/**
	 * Written on the cursor thread and read in the runnable it posts to the UI thread.
	 */
	int failedCount;
	private int totalCount;
	
	private boolean shouldRefresh = true;

	/**
	 * msgids is a comma-separated list such as "12,15". The loader puts it into an SQL IN clause,
	 * and resendFailedMessages splits it on commas.
	 */
	public static GroupChatFailMsgFragment newInstance(final String msgids, long threadId) {
		GroupChatFailMsgFragment fragment = new GroupChatFailMsgFragment();
		Bundle args = new Bundle();
		args.putString("msgIds", msgids);
		args.putLong("threadId", threadId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_chat_failed_msg, container, false);
		listView = (ListView) view.findViewById(R.id.detail);
		adapter = new FailedMsgAdapter(getActivity());
		listView.setAdapter(adapter);
		rootView = view.findViewById(R.id.root);
		ViewUtils.applyBackground(getActivity(), rootView, R.drawable.bg_greyline);
		backButton = (Button) view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		resendAllButton = (Button) view.findViewById(R.id.btn_resend_all);
		resendAllButton.setOnClickListener(this);
		failedInfos = Collections.synchronizedMap(new HashMap<String, ContactInfo2>());
		// A view created again quits the old cursor thread before a new one replaces it.
		if (handlerThread != null) {
			handlerThread.quit();
		}
		handlerThread = new CursorHandlerThread("cursor_handler_thread");
		handlerThread.start();
		// Loader id 0 is the only id that onCreateLoader and onLoadFinished handle, and the
		// fragment arguments carry the ids.
		getLoaderManager().initLoader(0, getArguments(), this);
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the cursor thread's looper when the fragment leaves its activity.
		handlerThread.quit();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
		CursorLoader loader = null;
		Uri uri = null;
		String selection = null;
		final String msgIds = arg.getString("msgIds");
		long threadId = arg.getLong("threadId");
		if (!TextUtils.isEmpty(msgIds)) {
			switch (id) {
			case 0:
				uri = Telephony.Sms.CONTENT_URI;
				selection = new StringBuilder("_id").append(" in (")
						.append(msgIds).append(")").toString();
				selection += "AND thread_id = " + threadId;
				break;
			default:
				break;
			}
		}
		if (uri != null) {
			loader = new CursorLoader(getActivity(), uri, null, selection, null,
					null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		switch (loader.getId()) {
		case 0:
			// Contact lookups for every row happen on the cursor thread, not in this UI callback.
			handlerThread.sendCursor(cursor);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_resend_all:
			// The batch runs on a new thread, and a NullPointerException inside it is caught and
			// printed instead of ending the thread uncaught.
			new Thread() {
				
				@Override
				public final void run() {
					try {
						resendFailedMessages();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				
			}.start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies the same per-message paths as resendInBackground to every id in the arguments. A
	 * missing message or a failed attachment record skips to the next id instead of ending the
	 * batch.
	 */
	protected final void resendFailedMessages() {
		FragmentActivity context = getActivity();
		if (context != null) {
			String msgIds = getArguments().getString("msgIds");
			String[] split = msgIds.split(",");
			int length = split.length;
			// txid stays 0 for a single id, so every transaction call below is skipped. For
			// example, "12" sends without a transaction, while "12,15" begins one.
			long txid = 0L;
			MsgTransactionClient client = AppContext.getInstance().getMsgTransactionClient();
			if (length > 1) {
				txid = client.begin();
			}
			for (int i = 0; i < length; i++) {
				String prefix = "" + split[i];
				MessageObject messageObject = MessageSender.getInstance().loadCleanMessage(prefix);
				if (messageObject == null) {
					continue;
				}
				String file = messageObject.getSubjectNumber();
				if (messageObject != null && "5".equalsIgnoreCase(messageObject.getType())) {
					MoneyMsgRecord record = MoneyMsgStore.parseMoneyMessage(context, messageObject.getBody(), messageObject.getMessageId());
					if(record != null){
						MoneyTransfer.retrySendAsync(context, record.content, messageObject.getMessageId());
					} else {
						if (txid > 0L) {
							// Only messages resent by the plain or emoticon path are added to the
							// transaction; money retries and attachments are not.
							client.addMessage(txid, messageObject.getMessageId());
						}
						messageObject.setType("4");
						ContentValues values = new ContentValues();
						values.put("type", "4");
						values.put("protocol", "youni");
						int updated = AppContext.getInstance().getContentResolver().update(SmsHelper.getSmsUri(messageObject.getMessageId()), values, null, null);
						if (updated > 0){
							if(AttachmentHelper.isEmoticonFile(file)){
						 		String[] splt = EmotionUtils.splitEmoFileName(file);
						 		if (TextUtils.isDigitsOnly(splt[2])) {
						 			resendMessage(messageObject.getMessageId(), splt[0], splt[1], Integer.valueOf(splt[2]).intValue(), "", true);
						 		}
						 	} else {
								 MessageSender.getInstance().sendSmsMessage(messageObject);
						 	 }
						}
					}
			 	}else if ("+7777777".equals(messageObject.getYouniId())
						&& AttachmentHelper.isAttachmentPath(file)) {
					if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getActivity(), R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
								}
							});
							
						}
						// An unmounted card ends the whole batch, not just this message; the
						// transaction is completed with the messages added so far.
						if (txid > 0L) {
							client.complete(txid);
						}
						return;
					}
					AttachmentSender.getInstance().enqueue(file, ChatHelper.getGestureHandler());
					ContentValues values = new ContentValues();
					values.put("service_center", "+666666");
					AppContext.getInstance().getContentResolver().update(SmsHelper.getSmsUri(messageObject.getMessageId()), values, null, null);

					AttachmentRecord attachment = AttachmentDao.findByFilename(AppContext.getInstance(), file);
					if(attachment == null) {
						attachment = AttachmentHelper.createAttachmentFromPath(AppContext.getInstance(), file, Long.parseLong(split[i]));
						if (attachment == null) {
							continue;
						}
						messageObject.setAttachment(attachment);
					}else {
						messageObject.setAttachment(attachment);
					}
					AttachmentSender.getInstance().send(messageObject, ChatHelper.getGestureHandler());
				}
			}
			if (txid > 0L) {
				// Completes the transaction once all ids have been tried.
				client.complete(txid);
			}
		}
	}
	
	/**
	 * Resends an emoticon message by making sure its image exists in the emotion directory and
	 * then preparing it. It does nothing without an activity or for id -1.
	 */
	public final void resendMessage(long msgId, String emotionId, String packName, int resWidth, String quality, boolean supportGif) {
		FragmentActivity activity = getActivity();
		if (activity == null || msgId == -1L) {
			return;
		}
		String prefix = "" + msgId;
		MessageObject messageObject = MessageSender.getInstance().loadCleanMessage(prefix);
		// The file name is built from emotion id, pack name and width. If the file is missing, the
		// emotion is extracted from the cache to that path, and a positive result counts as
		// present.
		boolean exists = FileUtils2.checkFile(EmotionUtils.emoFileName(emotionId, packName, String.valueOf(resWidth)), AttachmentPaths.emotionDir);
		if (!exists) {
			if (EmotionCache.extractEmotion(emotionId, packName, AttachmentPaths.emotionDir + File.separator + EmotionUtils.emoFileName(emotionId, packName, String.valueOf(resWidth))) > 0) {
				exists = true;
			}
		}
		
		if (exists) {
			// Nothing is sent when the file neither exists nor could be extracted.
			EmotionUtils.prepareEmotion(activity, messageObject, emotionId, packName, resWidth, quality, true);
		}
	}

}
