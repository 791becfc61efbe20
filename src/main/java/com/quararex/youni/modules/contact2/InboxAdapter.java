/*
 * Binds rows of a conversation cursor into inbox list items. buildItem reads column 0 (an integer
 * key kept as a string), the date in column 1 and a space-separated member list in column 2.
 * populateItem then fills in the first contact number, address, snippet, display name and contact
 * flags from a Conversation built from the same row. bindView uses the merged ConversationInfo to
 * choose the avatar source, snippet icon, online marker and click targets, and in mode 1 from the
 * ModeProvider context it shows checkboxes driven by the selected-key list. Content changes are
 * merged on a background thread before the stored cursor is requeried on the UI thread.
 */
package com.quararex.youni.modules.contact2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.ConversationUnreadTracker;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.messageitem.FeedMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.contact2.InboxActions.InboxActionListener;
import com.quararex.youni.modules.NumPhotoView;
import com.quararex.youni.modules.contact.ContactEntry;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class InboxAdapter extends CursorAdapter implements ImageLoader {
	private ContactFinder contactLookup;
	private AvatarLoader avatarHelper;
	private ContactPhotoLoader host;
	private ConversationUnreadTracker viewBinder;
	/**
	 * Kept alongside the CursorAdapter's own cursor so refresh can requery it; only changeCursor
	 * sets it, and the constructor leaves it null.
	 */
	private Cursor cursor;
	Context context;
	private LayoutInflater inflater;
	/**
	 * When false, onContentChanged does nothing, so the list stops following data changes until it
	 * is switched back on.
	 */
	private boolean autoRefresh = true;
	/**
	 * Read once from the ModeProvider context; bindView asks the provider for the mode on every
	 * bind instead of reading this field.
	 */
	private int choiceMode;
	/**
	 * Keys of rows marked in selection mode, in the order they were added; duplicates can occur
	 * since addSelected does not check contains.
	 */
	private List<SelectedKey> selected;

	private final String robotName;
	
	/**
	 * Count of content-change notifications still waiting; changed under the adapter's monitor in
	 * onContentChanged.
	 */
	private Integer pendingRequery = 0;
	
	public InboxAdapter(Context context, Cursor cursor,
			ContactPhotoLoader host, ConversationUnreadTracker viewBinder) {
		// The cursor argument is not handed to the superclass, so the adapter stays empty until
		// changeCursor supplies one.
		super(context, null, false);
		this.context = context;
		this.cursor = null;

		robotName = context.getString(R.string.youni_robot);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contactLookup = new ContactFinder(context);
		this.host = host;
		this.avatarHelper = new AvatarLoader(context);
		this.viewBinder = viewBinder;
		// The cast requires the context to implement ModeProvider; any other context throws
		// ClassCastException here.
		choiceMode = ((ModeProvider) context).getMode();
		selected = new ArrayList<SelectedKey>();
	}
	
	public void setAutoRefresh(boolean autoRefresh) { 
		this.autoRefresh = autoRefresh;
	}
	
	/**
	 * Requeries only an open cursor set through changeCursor; with none set, nothing happens.
	 */
	public void refresh() {
		if (cursor != null && cursor.isClosed() == false) {
			cursor.requery();
		}
	}

	/**
	 * Returns a fresh ConversationInfo built from the row at position rather than the Cursor the
	 * superclass returns, or null when the superclass has no row.
	 */
	public Object getItem(int position) {
		ConversationInfo item = null;
		Cursor c = (Cursor) super.getItem(position);
		if (c != null) {
			item = buildItem(c);
			// Same arguments and order as in bindView, so list items and getItem results carry
			// identical fields.
			Conversation contact = Conversation.fromCursor(context.getApplicationContext(),
					c, 1);
			this.populateItem(contact, item);
		}
		return item;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The bind-time context must also implement ModeProvider; its mode decides the selection
		// layout at the end of this method.
		ModeProvider provider = (ModeProvider) context;
		
		ServiceProxy service = AppContext.getInstance()
				.getNetworkApi();

		final ViewHolder holder = (ViewHolder) view.getTag();
		// Column 0 is read as an int here, while buildItem keeps the same column as a string for
		// selection keys and the unread count.
		holder.position = cursor.getInt(0);

		final Conversation contact = Conversation.fromCursor(
				this.context.getApplicationContext(), cursor, 1);
		final ConversationInfo info = this.buildItem(cursor);
		
		this.populateItem(contact, info);

		Resources resources = this.context.getResources();
		
		ImageView photoView = holder.photoView.getPhotoView();

		photoView.setTag(null);

		// On a recycled view the other loader's pending request is cancelled first, so a stale
		// avatar cannot land on this row: group rows cancel the contact photo loader, and other
		// rows cancel the room avatar loader.
		if (info.isGroup) {
			host.cancelLoad(photoView);
			avatarHelper.loadRoomAvatar(info.address, photoView);
		} else {
			AvatarLoader.cancelLoad(photoView);
			// Branch order matters. An unsaved row with contactId 5 gets the add portrait because
			// 5 >= -1000000000000 and 5 != -2, while contactId -2 falls through to setPhoto.
			if (info.isMulti) {
				host.setPhotoResource(photoView, 0, R.drawable.broadcast_portrait);
			} else if (TextUtils.isEmpty(info.displayName) && TextUtils.isEmpty(info.address)) {
				host.setPhotoResource(photoView, 0, R.drawable.default_portrait);
			} else if (!info.hasContact	&& (info.contactId >= -1000000000000L || info.isRobot) && (info.contactId != -2)) {
				host.setPhotoResource(photoView, 0, R.drawable.add_portrait);
			} else {
				host.setPhoto(photoView, info.contactId, 0);
			}
		}
		
		// phoneNumber holds the conversation snippet set in populateItem, not a number.
		String snippet = info.phoneNumber;
		
		// isMulti is only true when memberNames is non-null, so in effect non-multi rows whose
		// subject contains krobot have their snippet passed through applyJsonAction.
		if ((info.memberNames == null || !info.isMulti) && info.subject != null && info.subject.contains("krobot")) {
			snippet = SpanFormatter.applyJsonAction(this.context, snippet, null, false).toString();
		}
		
		CharSequence content = SpanFormatter.buildSnippet(holder.snippetView.getContext(), snippet, 0);

		// Feed and tip snippets keep their text and gain a 30x20 leading icon. The media cases
		// compare the formatted content with a placeholder string and show the icon alone. The
		// final branch clears any icon a recycled view still carries.
		if (!TextUtils.isEmpty(snippet) && (snippet.startsWith("[FEED]") || 
				snippet.startsWith(FeedMessage.SignaturePrefixEn) || snippet.startsWith(FeedMessage.SignaturePrefixZh))) {
			Drawable drawable = resources.getDrawable(R.drawable.icn_feed);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText(content);
		} else if (!TextUtils.isEmpty(snippet) && (snippet.startsWith(NotificationHelper.messagePrefixZh) || 
				snippet.startsWith(NotificationHelper.messagePrefixZh))){
			Drawable drawable = resources.getDrawable(R.drawable.icn_tip);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText(content);		
		} else if (content.equals(resources.getString(R.string.conversation_snippet_picture))) {
			Drawable drawable = resources.getDrawable(R.drawable.ic_inbox_picture);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText("");
		} else if (content.equals(resources.getString(R.string.conversation_snippet_audio))) {
			Drawable drawable = resources.getDrawable(R.drawable.ic_inbox_audio);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText("");
		} else if (content.equals(resources.getString(R.string.conversation_snippet_video))) {
			Drawable drawable = resources.getDrawable(R.drawable.ic_inbox_video);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText("");
		} else if (content.equals(resources.getString(R.string.conversation_snippet_file))) {
			Drawable drawable = resources.getDrawable(R.drawable.ic_inbox_file);
			drawable.setBounds(0, 0, 30, 20);
			holder.snippetView.setCompoundDrawables(drawable, null, null, null);
			holder.snippetView.setText("");
		} else {
			holder.snippetView.setCompoundDrawables(null, null, null, null);
			holder.snippetView.setText(content);
		}

		// The draft marker follows the conversation's hasDraft flag, stored in selected by
		// populateItem, not the selection list.
		holder.selected = info.selected;
		if (holder.selected) {
			holder.draftView.setVisibility(View.VISIBLE);
		} else {
			holder.draftView.setVisibility(View.GONE);
		}
		// With neither a name nor an address, the raw subject is shown instead.
		if ((TextUtils.isEmpty(info.displayName) && TextUtils.isEmpty(info.address))) {
			holder.nameView.setText(info.subject);
		} else {
			holder.nameView.setText(info.displayName);
		}

		
		// avatarUrl carries the time text formatted in buildItem.
		holder.timeView.setText(info.avatarUrl);

		// The online marker is hidden whenever the network service is missing or not ready.
		// Otherwise single chats show it for a positive status code, and group chats show it when
		// RoomManager knows the room.
		if (service != null && service.isReady()) {
			if (!info.isGroup) {
				String userStatus = info.address;
				int statusCode = UserStatusUtils.getUserStatus(service,
						userStatus, false);
				if (statusCode > 0) {
					holder.onlineButton.setVisibility(View.VISIBLE);
				} else {
					holder.onlineButton.setVisibility(View.GONE);
				}
			} else {
				RoomItem room = RoomManager.getRoomItem(info.address);
				if (null != room) {
					holder.onlineButton.setVisibility(View.VISIBLE);
				} else {
					holder.onlineButton.setVisibility(View.GONE);
				}
			}
		} else {
			holder.onlineButton.setVisibility(View.GONE);
		}

		// Multi-member rows never show the marker, overriding the checks above.
		if (info.isMulti) {
			holder.onlineButton.setVisibility(View.GONE);
		}

		// pinned is set in populateItem for subjects starting with a fixed prefix; those rows show
		// the fetion label.
		if (info.pinned) {
			holder.fetionView.setText(R.string.fetion);
			holder.fetionView.setVisibility(View.VISIBLE);
		} else {
			holder.fetionView.setVisibility(View.GONE);
		}

		// status comes from cursor column 0; Integer.parseInt throws NumberFormatException if that
		// column is null or not numeric.
		this.viewBinder.updateThreadCount(holder, Integer.parseInt(info.status));

		// Click listeners are reset on every bind because views are recycled; the group listener
		// opens room settings, passing the subject as room_jid.
		if (info.isGroup) {
			holder.photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(InboxAdapter.this.context,
							MucSettingActivity.class);
					Bundle b = new Bundle();
					b.putString("room_jid", info.subject);
					i.putExtras(b);
					InboxAdapter.this.context.startActivity(i);
				}
			});
		} else {
			holder.photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens until a listener has been assigned. frobot and grobot rows,
					// and rows with more than one member name, are ignored.
					if (InboxAdapter.this.listener != null) {
						if (info.address.equals("frobot") || info.address.equals("grobot")) {
							return;
						} else if (info.memberNames != null && info.memberNames.split(" ").length > 1) {
							return;
						}

						// A saved contact or a valid contact id opens the profile wall with the
						// display name and address.
						if (info.hasContact || ViewUtils.isValidContactId(info.contactId)) {
							Intent intent = new Intent(InboxAdapter.this.context, UserInfoWallActivity.class);
							intent.putExtra("name", info.displayName);
							intent.putExtra("mobile", info.address);
							InboxAdapter.this.context.startActivity(intent);
						} else {
							InboxActionListener listener = InboxAdapter.this.listener;
						}
					}
				}
			});
		}
		
		// Mode 1 is selection mode: the time, failure and draft markers are hidden, the checkbox
		// shows whether the row's key is in selected, and the photo click is removed.
		if (provider.getMode() == 1) {
			view.findViewById(R.id.item_list_inbox_time).setVisibility(View.GONE);
			view.findViewById(R.id.icn_send_failed).setVisibility(View.GONE);
			view.findViewById(R.id.item_list_inbox_draft).setVisibility(View.GONE);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.inbox_checkbox);
			checkbox.setButtonDrawable(R.drawable.checkbox);
			checkbox.setVisibility(View.VISIBLE);
			
			int i = cursor.getPosition();
			
			// Keys compare by the integer value of column 0, so a key added through addSelected
			// with the same string matches this row.
			SelectedKey key = new SelectedKey(info.status);
			if (selected.contains(key)) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			
			holder.photoView.setOnClickListener(null);
		} else {
			view.findViewById(R.id.inbox_checkbox).setVisibility(View.GONE);
			view.findViewById(R.id.item_list_inbox_time).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Wraps the integer row key so List.contains and remove match by value; the constructor throws
	 * NumberFormatException on non-numeric text.
	 */
	private final class SelectedKey {
		int value;
		
		public SelectedKey(String source) {
			value = Integer.valueOf(source);
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof SelectedKey) {
				SelectedKey other = (SelectedKey) o;
				result = value == other.value;
			}
			
			return result;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = this.inflater.inflate(R.layout.item_list_inbox, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.snippetView = (TextView) view.findViewById(R.id.item_list_inbox_last);
		holder.timeView = (TextView) view.findViewById(R.id.item_list_inbox_time);
		holder.nameView = (TextView) view.findViewById(R.id.item_list_inbox_name);
		holder.photoView = (NumPhotoView) view.findViewById(R.id.item_list_inbox_photo);
		holder.onlineButton = view.findViewById(R.id.contact_online_btn);
		holder.rightView = view.findViewById(R.id.item_list_inbox_right);
		holder.midView = view.findViewById(R.id.item_list_inbox_mid);
		holder.itemView = view.findViewById(R.id.item_list_inbox);
		holder.sendFailedView = view.findViewById(R.id.icn_send_failed);
		holder.fetionView = (TextView) view.findViewById(R.id.item_list_inbox_fetion);
		holder.draftView = view.findViewById(R.id.item_list_inbox_draft);

		view.setTag(holder);

		return view;
	}

	/**
	 * Fills in the fields that depend on contacts. buildItem must run first, because isMulti and
	 * memberNames are read here.
	 */
	private void populateItem(Conversation contact,
			ConversationInfo item) {
		// subject & address
		String number = null;
		// The first contact with a non-empty number becomes the subject; with none, subject keeps
		// the value it already had.
		List<ContactEntry> subjects = contact.getContacts();
		for (ContactEntry e : subjects) {
			if (!TextUtils.isEmpty(e.getNumber())) {
				number = e.getNumber();
				break;
			}
		}
		if (number != null) {
			item.subject = number;
		}
		
		if (contact.isGroup()) {
			item.isGroup = true;
		}
		
		if (contact.isService()) {
			item.muted = true;
		}
		
		// Group and robot subjects are kept as they are. Other subjects lose phone separators such
		// as dashes and spaces before normalising.
		if (contact.isGroup() || "krobot_001".equalsIgnoreCase(item.subject) || 
				"frobot".equals(item.subject) || "grobot".equals(item.subject)) {
			item.address = item.subject;
		} else {
			item.address = PhoneNumberUtils.stripSeparators(item.subject);
		}
		item.address = PhoneNumberUtils2.normalize(item.address);

		item.phoneNumber = contact.getSnippet();

		// For frobot, a snippet equal to the mms placeholder string is blanked.
		if ("frobot".equals(item.subject)) {
			if (item.phoneNumber != null && 
					item.phoneNumber.equals(this.context.getString(R.string.mms_snippet))) {
				item.phoneNumber = "";
			}
		}
		
		item.selected = contact.hasDraft();
		
		if (item.isGroup) {
			RoomItem room = RoomManager.getRoomItem(item.subject);

			if (room == null) {
				item.displayName = this.context
						.getString(R.string.room_name_default);
			} else {
				item.displayName = room.getDisplayName(this.context);
			}
		} else {
			ContactFinder.ContactInfo2 info = ContactFinder
					.findContact(item.address);

			// Addresses starting with krobot are always treated as saved robot contacts named
			// robotName; only the signature and id are taken from a found contact.
			if (item.address != null && item.address.startsWith("krobot")) {
				// robot override the contact, but we still need to keep its
				// signature
				item.hasContact = true;
				item.isRobot = true;

				item.displayName = this.robotName;

				if (info != null) {
					item.signature = info.signature;
					item.contactId = info.id;
				}

				// For example, memberNames "a b c" gives the inbox_multi_name string with the name
				// and a count of 3.
				if (item.isMulti) {
					item.displayName = context.getString(
							R.string.inbox_multi_name, item.displayName,
							item.memberNames.split(" ").length);
				}
			} else {
				// The name falls back from the contact's display name to its nickname, then to the
				// address itself.
				if (info != null) {
					item.contactId = info.id;
					item.signature = info.signature;

					if (info.displayName != null && !info.displayName.equals("")) {
						item.displayName = info.displayName;
					} else if (info.nickName != null
							&& !info.nickName.equals("")) {
						item.displayName = info.nickName;
					} else {
						item.displayName = item.address;
					}

					item.hasContact = ViewUtils. isSavedContact(info.id);
					item.isRobot = info.isRobot;
				} else {
					item.displayName = item.address;

					// Without a match, the row counts as a saved contact until contacts have been
					// synced, so the add portrait appears only after a sync.
					String syncState = AppContext.getPreference(
							"contacts_synced", "false");
					if (Boolean.parseBoolean(syncState)) {
						item.hasContact = false;
					} else {
						item.hasContact = true;
					}
					item.isRobot = false;
				}

				if (item.isMulti) {
					item.displayName = context.getString(
							R.string.inbox_multi_name, item.displayName,
							item.memberNames.split(" ").length);
				} else if (item.subject != null
						&& item.subject.startsWith("12520")) {
					item.pinned = true;
				} else {
					item.pinned = false;
				}
			}
		}
	}

	/**
	 * Reads the three leading columns. "a b" splits into 2 names, so isMulti is true, while "a"
	 * leaves it false.
	 */
	private ConversationInfo buildItem(Cursor cursor) {
		ConversationInfo item = new ConversationInfo();

		item.status = cursor.getString(0);
		long date = cursor.getLong(1);
		item.memberNames = cursor.getString(2);

		if ((item.memberNames != null)
				&& item.memberNames.split(" ").length > 1) {
			item.isMulti = true;
		}

		item.avatarUrl = TimeFormatter.formatTime(date, this.context);
		return item;
	}

	/**
	 * Each change adds one to the counter and starts a thread that takes one off. Only a thread
	 * that brings it to zero waits 200 ms and then requeries on the UI thread, so a burst of
	 * changes gives a single refresh.
	 */
	protected void onContentChanged() {
		if (autoRefresh) {
			synchronized (this) {
				pendingRequery++;
			}

			new Thread() {
				public void run() {
					// The lock is the adapter, which the increment above holds too, so no change to
					// the counter is lost.
					synchronized (InboxAdapter.this) {
						pendingRequery--;
						if (pendingRequery > 0) return;
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checking again after the pause skips the refresh if another change arrived
					// meanwhile; context must be an Activity to post the refresh to the UI thread.
					if (pendingRequery <= 0) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Stores the cursor before handing it to the superclass, so refresh can requery it later.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		super.changeCursor(cursor);
	}

	InboxActionListener listener;

	/**
	 * No duplicate check: a key added twice counts twice and needs two removeSelected calls to
	 * clear.
	 */
	public void addSelected(String status) {
		SelectedKey key = new SelectedKey(status);
		selected.add(key);
	}
	
	public void removeSelected(String status) {
		SelectedKey key = new SelectedKey(status);
		selected.remove(key);
	}
	
	public void clearSelected() {
		selected.clear();
	}
	
	/**
	 * Copies the keys in insertion order, widening each int value to long.
	 */
	public long[] getSelectedIds() {
		long[] result = new long[selected.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = selected.get(i).value;
		}
		
		return result;
	}
	
	public int getSelectedCount() {
		return selected.size();
	}

	public void setChoiceMode(int choiceModeMultiple) {
		this.choiceMode = 1;
	}
}
