/*
 * Loads the inbox conversation list on a background thread. Each load reads blacklisted sids,
 * contact sids when filtering by contact name, and the threads to exclude while they are being
 * deleted. It then queries the platform conversations (when SMS is enabled) and the app's own
 * threads with one selection, and wraps both in a ConversationListCursor. The loader caches the
 * delivered cursor, re-delivers it on start, closes each cursor it replaces, and reloads when the
 * observer registered on the current cursor reports a change. findStrangers also rewrites the
 * static stranger filter as a side effect.
 */
package com.quararex.youni.inbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ConversationLoader extends AsyncTaskLoader<Cursor> {
	/**
	 * SQL selection rebuilt by each findStrangers call. With no strangers it is recipient_ids IN
	 * ('') and filterArgs is empty, so the number of placeholders always equals the number of
	 * arguments.
	 */
	public static String filter;
	/** The values of filter's ?s; filter and these are set and read together, under this class's lock. */
	public static String[] filterArgs;

	/**
	 * The cursor last delivered or cached. deliverCursor closes the cursor it replaces, and
	 * onReset closes this one.
	 */
	Cursor cursor;
	/**
	 * Carried across loads and handed to each new ConversationListCursor, then released on reset.
	 */
	private Queue<ConversationListCursor.PendingItem> pendingItems = new LinkedList();
	/**
	 * Registered on each loaded cursor, so a content change reaches the support Loader's
	 * onContentChanged and triggers a reload, or marks a change while the loader is stopped.
	 */
	final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	/**
	 * Set to 0 by the one-argument constructor and to 1 by the other. Mode 1 always computes
	 * strangers, and only mode 0 publishes strangerThreadId.
	 */
	int mode;
	static long lastLoadTime = 0;
	
	public ConversationLoader(Context context, int mode) {
		super(context);
		// the given mode is not used
		this.mode = 1;
	}

	public ConversationLoader(Context context) {
		super(context);
		this.mode = 0;
	}

	@Override
	public void deliverResult(Cursor data) {
		deliverCursor(data);
	}
	
	/**
	 * A result that arrives after reset is closed instead of delivered. Otherwise it is cached
	 * even while stopped but delivered only while started. The old cursor is closed after
	 * delivery, and the identity check keeps the redelivery in onStartLoading from closing the
	 * cached cursor.
	 */
	private void deliverCursor(Cursor data) {
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		} 
		Cursor oldCursor = cursor;
		cursor = data;

		if (isStarted()) {
			super.deliverResult(data);
		}
		if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverCursor(cursor);
		}
		// Reloads when the observer flagged a change while stopped, or when nothing is cached yet.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// A load that finishes after being cancelled goes to onCanceled, which closes its cursor.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// The cursor is already closed at this point, and release hands pendingItems back from it.
		if (cursor instanceof ConversationListCursor) {
			((ConversationListCursor)cursor).release(pendingItems);
		}
		cursor = null;
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = queryConversations(getContext(),
				Conversation.PROJECTION, mode);
		if (cursor != null) {
			cursor.registerContentObserver(observer);
		}
		return cursor;
	}
	
	private Cursor queryConversations(final Context context, String[] projection, int mode) {
		final long time = System.currentTimeMillis();
		final ContentResolver resolver = context.getContentResolver();
		HashSet<String> blacklistedSidSet = new HashSet<String>();
		HashSet<String> contactsNameSet = null;
		Cursor cursor = null;
		// collect the sids of the blacklisted numbers
		try {
			// If the blacklist query fails, the error is logged and the set stays empty, so the
			// load still goes on.
			cursor = resolver.query(BlacklistContract.Blacklist.CONTENT_URI,
					new String[] {"blacker_sid"}, null, null, null);
			if ((cursor != null) && (cursor.getCount() != 0)) {
				while (cursor.moveToNext()) {
					blacklistedSidSet.add(cursor.getString(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Null when no thread is being deleted, in which case the NOT IN clause is left out below.
		final String excludeIds = buildExcludeSelection(context);
		Cursor queryCursor, smsCurosr;
		Uri smsUri = Uri.parse("content://mms-sms/conversations").buildUpon()
				.appendQueryParameter("simple", "true").build();

		if (InboxListFragment.filterByContactName) {
			contactsNameSet = new HashSet<String>();
			// Collects only contacts whose display name is set and differs from the number. Each
			// sid is cut to its first 7 characters, so abcdefghij is stored as abcdefg.
			final Cursor contactsCursor = resolver.query(YouniContracts.ContactsTable.contactsUri,
					new String[] { "sid", "phone_number" },
					"phone_number<>display_name AND display_name != \"\"", null, 
							null);
			if (contactsCursor != null) {
				try {
					while (contactsCursor.moveToNext()) {
						String normalize = contactsCursor.getString(0);
						if(!TextUtils.isEmpty(normalize)){
							if(normalize.length() > 7)
								normalize = normalize.substring(0,7);
							contactsNameSet.add(normalize);
						}
					}
				} finally {
					contactsCursor.close();
				}
			}
		}

    StringBuilder sb = new StringBuilder(64);
    // With thread 12 being deleted, the selection reads (date > 0) AND (_id NOT IN ('12')) AND
    // (message_count>0). The same string goes to both providers.
    sb.append("(date > 0)");
    
    if (excludeIds != null) {
      sb.append(" AND (" + excludeIds + ')');
    }
    sb.append(" AND (message_count" + ">0)");
    
    // Null when SmsHelper reports SMS disabled, and passed on to setCursors as null.
    smsCurosr = SmsHelper.isSmsEnabled() ? resolver.query(smsUri, projection, sb.toString(), null,
        "date DESC") : null;
    queryCursor=resolver.query(Threads.ThreadColumns.CONTENT_URI, projection, sb.toString(), null,
          "date DESC");
    
    ConversationListCursor listener = new ConversationListCursor(context, mode);
		if (mode == 1 || InboxListFragment.strangerMerged) {
			listener.setStrangers(findStrangers(context));
		}
		// An empty pending queue is passed as null, so the new cursor receives the queue only when
		// it holds items.
		listener.setCursors(smsCurosr, queryCursor, pendingItems != null && pendingItems.size() == 0 ? null
				: pendingItems, blacklistedSidSet, contactsNameSet);
		if (mode == 0) {
			MessageCountManager.lastUpdateTime = listener.strangerThreadId;
		}
		return listener;
	}

	/**
	 * The ids of the phone's recipients that are strangers: no named contact, no number kept out
	 * of the stranger box, no robot, group chat, push or own number. Their threads go to the
	 * stranger box; filter becomes the box's selection of those threads.
	 */
	static HashSet<String> findStrangers(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		ArrayList<String> known = new ArrayList<String>();
		Cursor c = null;
		try {
			c = resolver.query(YouniContracts.ContactsTable.contactsUri, new String[] { "phone_number" },
					"phone_number<>display_name AND display_name != \"\"", null, null);
			while (c != null && c.moveToNext()) {
				known.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// specialPhones is a space-separated list, trimmed first so that no empty leading or
		// trailing entry is added.
		if (InboxListFragment.specialPhones != null) {
			known.addAll(Arrays.asList(InboxListFragment.specialPhones.trim().split(" ")));
		}
		known.add(AccountUtils.getSelfPhoneNumber());
		known.add("5208890");
		HashSet<String> strangers = new HashSet<String>();
		c = null;
		try {
			c = resolver.query(Uri.parse("content://mms-sms/canonical-addresses"), new String[] { "_id", "address" },
					null, null, null);
			// Each address is compared loosely with every known number, so the cost grows with the
			// number of addresses times the number of known numbers.
			while (c != null && c.moveToNext()) {
				String address = c.getString(1);
				if (address == null || address.contains("robot") || address.contains("groupchat")
						|| "WAPPush".equals(address) || isKnown(known, address)) {
					continue;
				}
				strangers.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The filter and its arguments are written as a pair under the class lock. For example,
		// three strangers give recipient_ids IN (?,?,?) with three ids.
		String[] ids = strangers.toArray(new String[0]);
		synchronized (ConversationLoader.class) {
			filter = "recipient_ids IN (" + (ids.length > 0 ? TextUtils.join(",", Collections.nCopies(ids.length, "?")) : "''") + ")";
			filterArgs = ids;
		}
		return strangers;
	}

	/**
	 * Empty or null entries, such as a missing own number, are skipped before
	 * PhoneNumberUtils.compare runs.
	 */
	private static boolean isKnown(ArrayList<String> known, String address) {
		for (String number : known) {
			if (!TextUtils.isEmpty(number) && PhoneNumberUtils.compare(number, address)) {
				return true;
			}
		}
		return false;
	}

	// Retrieve ids from share-preferences and deleting ids of thread
	private static String buildExcludeSelection(Context context) {
		int count = 0;
		StringBuilder selection = new StringBuilder();

		// retrieve thread ids from SharePreferences
		final Map<String, ?> idsMap = context.getSharedPreferences("DeletingThreadIds",
				Context.MODE_PRIVATE).getAll();
		if (!idsMap.isEmpty()) {
			count = idsMap.keySet().size();

			for (Iterator<?> iterator = idsMap.keySet().iterator(); iterator.hasNext();) {
				final String threadId = (String) iterator.next();
				// Each preference key is quoted and joined by commas, so keys 5 and 9 give
				// '5','9'.
				selection.append(new StringBuilder("'").append(threadId).append("'").toString());
				if (iterator.hasNext()) {
					selection.append(",");
				}
			}
		}
		
		//retrieve thread ids being deleted
		String delIds = MessageSender.getDeletingThreadIds();
		// When preference ids come first, delIds is appended as is. Otherwise its first character
		// is dropped, so ,'7','8' becomes '7','8'.
		if (!TextUtils.isEmpty(delIds)) {
			count++;
			if (selection.length() > 0) {
				selection.append(delIds);
			} else {
				selection.append(delIds.substring(1));
			}
		}
		
		final StringBuilder idsCondition = new StringBuilder();	
		// build the conditions with thread-ids
		if (selection.length() > 0) {
			idsCondition.append("_id").append(" NOT IN (").append(selection)
					.append(")");
		} 
		// Returns null when neither source gave ids, which tells queryConversations to leave out
		// the NOT IN clause.
		return count == 0 ? null : idsCondition.toString();
	}
}
