/*
 * Fetches the mutual friends shared with one contact from the server, matches them against the
 * local contacts table, and opens MinipageMutualFriendsActivity with the result.
 * requestMutualFriends stores the contact's name, phone, id and conversation, then sends page 1 of
 * the request. Its callback decrypts the returned ids into friendSids. A ContactNameThread then
 * queries local contacts into mutualFriends off the calling thread and posts 0 or 1 to handler,
 * which starts the activity. Every completion path, failures included, ends in
 * listener.onDataReady.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.FriendPageRequest;
import com.quararex.youni.net.MutualFriendsResponse;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public final class MutualFriendsLoader {
	private Context context;
	
	private MutualFriendsListener listener;
	/**
	 * Holds the decrypted friend ids from the latest response. The network callback fills it and
	 * ContactNameThread reads it.
	 */
	private HashSet<String> friendSids;
	private String exchangeSdid;
	/**
	 * ContactNameThread writes this list and the handler reads it after the message arrives. The
	 * same list object is passed to the activity.
	 */
	private ArrayList<FriendInfo> mutualFriends;
	private MessageItem conversation;
	private String exchangePhone;
	private String exchangeName;

	/**
	 * Called once per request when loading ends, whether or not any friends were found.
	 */
	public interface MutualFriendsListener {
		public void onDataReady();
	}

	public MutualFriendsLoader(Context context) {
		this.context = context;
		mutualFriends = new ArrayList<FriendInfo>();
		friendSids = new HashSet<String>();
	}
	
	public final void setListener (MutualFriendsListener listener) { 
		this.listener = listener;
	}

	/**
	 * mContext is used only for the network call; toasts, queries and the activity start use the
	 * constructor's context. The fields stored here are read later by handler to build the intent,
	 * so a second request before the first finishes overwrites them.
	 */
	public final void requestMutualFriends(Context mContext,
			final MessageItem conversation, String pushKey, String name,
			String phone, String sdiDString) {
		exchangeName = name;
		this.exchangeSdid = sdiDString;
		exchangePhone = phone;
		this.conversation = conversation;

		HttpCallback<FriendPageRequest, MutualFriendsResponse> netCallback = new HttpCallback<FriendPageRequest, MutualFriendsResponse>() {
			@Override
			public void onResponse(
					HttpRequest<FriendPageRequest> request,
					HttpResponse<MutualFriendsResponse> response) {
				response.getStatusCode();
				MutualFriendsResponse mutualFriendsResponse = response.getMessage();
				// A missing response body is treated like a network failure: a toast is shown and
				// the listener is released.
				if (mutualFriendsResponse == null) {
					Toast.makeText(context, R.string.network_exception,
							Toast.LENGTH_SHORT).show();
					if (listener!=null) {
						listener.onDataReady();
					}
				} else if (mutualFriendsResponse.getErrorCode() == 0) {
					mutualFriendsResponse.getRawJson();
					JSONArray friendsArray;

					try {
						friendsArray = new JSONArray(mutualFriendsResponse
								.getMutualFriend());
						int count = friendsArray.length();
						// Earlier ids are cleared before this response's ids are added.
						friendSids.clear();
						for (int i = 0; i < count; i++) {
							try {
								// Each entry is decoded with CryptoUtils.decode and then decrypted
								// using the value of AppInfo.getAppLabel. An entry that throws is
								// logged and skipped without ending the loop, and empty results
								// are dropped.
								Object obj = friendsArray.get(i);
								String friendSid = new String(
										CryptoUtils.decrypt(AppInfo
												.getAppLabel(AppContext
														.getInstance()),
												CryptoUtils.decode((String) obj)));
								if (!TextUtils.isEmpty(friendSid)) {
									friendSids.add(friendSid);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The contacts lookup runs on its own thread so the database query stays
						// off the callback's thread. Its outcome comes back through handler.
						new ContactNameThread().start();
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, R.string.network_exception,
								Toast.LENGTH_SHORT).show();
						if (listener!=null) {
							listener.onDataReady();
						}
						
					}

				} else {
					Toast.makeText(context, R.string.network_exception,
							Toast.LENGTH_SHORT).show();
					if (listener!=null) {
						listener.onDataReady();
					}
				}
			}

			@Override
			public void onError(Exception error, String content) {
				error.printStackTrace();
				Toast.makeText(context, R.string.network_exception,
						Toast.LENGTH_SHORT).show();
				if (listener!=null) {
					listener.onDataReady();
				}
			}
		};

		// Only the first page of mutual friends is requested.
		FriendPageRequest fpr = new FriendPageRequest(pushKey);
		fpr.setFriendPhone(phone);
		fpr.setPage(1);
		ApiRequests.fetchMutualFriends(fpr, netCallback, null, mContext);
	}
	
	/**
	 * Turns friendSids into a query on the local contacts table and refills mutualFriends with the
	 * matching rows, sorted by pinyin_name. It returns false only when there are no ids (after
	 * clearing the list) or when the resolver returns null. Example: ids {a, b} give "sid IN (?,?)
	 * AND contact_id >0 " with arguments toSid(a) and toSid(b).
	 */
	private boolean queryLocalContacts() { 
		if (friendSids.isEmpty()) { 
			mutualFriends.clear();
			return false;
		}
		Iterator<String> iter = friendSids.iterator();
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("sid IN ");
		queryBuilder.append('(');
		ArrayList<String> selectionArgs = new ArrayList<String>();
		boolean firstElem = true;
        while (iter.hasNext()) {
            String friendSid = iter.next();
            String number = PhoneNumberUtils2.toSid(friendSid);
            // Ids whose toSid result is empty get no placeholder, so the number of "?" always
            // matches the size of selectionArgs.
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(friendSid)) {
                continue;
            } else if (firstElem) { 
            	queryBuilder.append('?');
            	selectionArgs.add(number);
            	firstElem = false;
            } else { 
            	queryBuilder.append(',');
            	queryBuilder.append('?');
            	selectionArgs.add(number);
            }
        }
		queryBuilder.append(')');
		queryBuilder.append(" AND ");
		queryBuilder.append("contact_id >0 ");

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					YouniContracts.ContactsTable.contactsUri,
					new String[] { "display_name",
							"phone_number", "contact_id" }, 
					queryBuilder.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]), "pinyin_name ASC ");
			if (cursor == null) {
				return false;
			}
			mutualFriends.clear();
			// Places the cursor before the first row so that the loop's moveToNext visits each
			// row, starting with the first.
			cursor.moveToPosition(-1);
			FriendInfo profile;
			long cid;
			while (cursor.moveToNext()) {
				String newName = cursor.getString(0);
				String newPhone =  cursor.getString(1);
				cid = cursor.getLong(2);
				// Repeats the contact_id > 0 filter on each row before adding it.
				if (cid > 0) { 
					profile = new FriendInfo(newName, newPhone, cid);
					mutualFriends.add(profile);
				}
			}
			return true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Background thread for queryLocalContacts. It posts 0 when the query ran and 1 when there
	 * were no ids or no cursor.
	 */
	private final class ContactNameThread extends Thread { 
		public ContactNameThread() { 
			super("queryContactName");
		}
		
		@Override
		public final void run() { 
			if(!queryLocalContacts()){
				handler.sendEmptyMessage(1);
			} else { 
				handler.sendEmptyMessage(0);
			}
		}
	} 
	
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs the loader. handleMessage, and with it the activity launch and the listener call,
	 * runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// With an empty list, case 0 has no break and falls through to case 1, which still
				// opens the activity with the empty list.
				if (null != mutualFriends && mutualFriends.size() > 0) { 
					if ( mutualFriends != null ) {
						Intent intent = new Intent(context, MinipageMutualFriendsActivity.class);
						intent.putExtra("exchange_card_ask_mutual_friends", true);
						intent.putExtra("exchange_card_name", exchangeName);
						intent.putExtra("exchange_card_phone", exchangePhone);
						intent.putExtra("exchange_card_sdid", exchangeSdid);
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("extra_mutual_friendslist", mutualFriends);
						// The conversation travels as a three-string array holding the message id,
						// protocol and subject.
						bundle.putStringArray("exchange_card_messageitem", new String[]{String.valueOf(conversation.getMessageId()),conversation.protocol,conversation.getSubject()});
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
					if (listener!=null) {
						listener.onDataReady();
					}
					break;
				}
			case 1:
				if ( mutualFriends != null ) {
					Intent intent = new Intent(context, MinipageMutualFriendsActivity.class);
					intent.putExtra("exchange_card_ask_mutual_friends", true);
					intent.putExtra("exchange_card_name", exchangeName);
					intent.putExtra("exchange_card_phone", exchangePhone);
					intent.putExtra("exchange_card_sdid", exchangeSdid);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("extra_mutual_friendslist", mutualFriends);
					bundle.putStringArray("exchange_card_messageitem", new String[]{String.valueOf(conversation.getMessageId()),conversation.protocol,conversation.getSubject()});
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
				if (listener!=null) {
					listener.onDataReady();
				}
				break;
			}
			
		}
	};
}
