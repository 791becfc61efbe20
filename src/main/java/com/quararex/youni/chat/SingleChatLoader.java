/*
 * Loads the messages of one conversation as a single cursor sorted by date, newest first. The
 * constructor chooses the columns: the dual-SIM field names when DualSimManager reports dual-SIM
 * support, otherwise MessageListAdapter.PROJECTION. queryWithProtocols takes the SMS rows from the
 * parent query and adds the conversation's MMS rows through a MergedCursor ordered by the sort
 * column. fillProtocols reads _id and protocol pairs for the same conversation from the SMS
 * provider and passes them to the parent to fill the map. Every selection here drops rows whose
 * type is 3 but keeps rows with a null type.
 */
package com.quararex.youni.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.chat.MergedCursor;

import java.util.Map;

public class SingleChatLoader extends ChatLoader {
	long conversationId;
	
	long threadId;

	/**
	 * The dual-SIM check here and in getQueryColumns gives the same projection. "date" is the sort
	 * column that queryWithProtocols also uses to merge. protocols, startDate and limit go
	 * straight to the parent.
	 */
	public SingleChatLoader(Context context, long id, long thread, 
			Map<Long, String> protocols, long startDate, int limit) {
		super(context, 
				DualSimManager.getInstance(AppContext.getInstance()).isSupportedDualSim() ? 
						DualSimManager.getInstance(AppContext.getInstance()).getAllSimFieldNames() 
						: MessageListAdapter.PROJECTION, 
				"date", "date DESC", protocols, startDate, limit);
		conversationId = id;
		threadId = thread;
	}

	@Override
	public final String[] getQueryColumns() {
		if (DualSimManager.getInstance(AppContext.getInstance()).isSupportedDualSim()) {
			DualSimManager.getInstance(AppContext.getInstance());
			return DualSimManager.getFieldNames();
		} else {
			return MessageListAdapter.PROJECTION;
		}
	}

	@Override
	public final String getPrimarySelection() {
		// The thread id is joined into the SQL as a long literal, so only rows of this thread
		// match, minus those whose protocol is 'youni_history'.
		return "(type!=3 or type is null) AND protocol!='youni_history' AND thread_id = " + threadId;
	}

	@Override
	public final String getSelection() {
		return "(type!=3 or type is null) AND transport_type != 'mms'";
	}

	@Override
	public final Uri getUri() {		
		// Only a positive id builds a URI. Zero or a negative id gives null, and
		// queryWithProtocols then returns null without running any query.
		if (conversationId > 0) {
			return ContentUris.withAppendedId(Uri.parse("content://mms-sms/conversations"), conversationId);
		}
    	else {
    		return null;
    	}
	}
	
	@Override
	public final void fillProtocols(Map<Long, String> protocols, Cursor cursor) {
		// Only a negative id skips the lookup and leaves the map as it was. An id of 0 still
		// queries the provider.
		if (this.conversationId < 0L) return;

		Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms/conversations/"), conversationId);
		String[] strArr = { "_id", "protocol" };

		SingleChatLoader loader = this;
		String str = "(type!=3 or type is null) ";
		ContentResolver resolver = loader.getContext().getContentResolver();	
		Cursor lcursor = null;
		lcursor = query(resolver, uri, strArr, str);

		if (lcursor != null) {
			try {
				// The parent reads the pairs from this cursor, and the finally block closes it
				// even if that step throws.
				super.fillProtocols(protocols, lcursor);
			} finally {
				lcursor.close();
			}
		}
	}

	@Override
	public final Cursor queryWithProtocols(ContentResolver resolver) {
	    Uri uri = getUri();

	    Cursor mcursor = null;
	    if (uri != null) {
	    	mcursor = super.queryWithProtocols(resolver);

	    	// MMS rows are merged into the SMS cursor, newest first
	    	Cursor localCursor = null;	
	    	try {
	    		String str = "(type!=3 or type is null) AND transport_type = 'mms'";
	    		boolean descend = true;
	    		localCursor = queryWithDateRange(resolver, uri, getProjection(), str, descend);

	    		// An empty MMS result is not merged, so mcursor stays the SMS-only cursor. A
	    		// non-empty one is handed to MergedCursor, which is why the finally block closes
	    		// localCursor only when it has no rows.
	    		if (localCursor != null && localCursor.getCount() > 0) {
	    			mcursor = new MergedCursor(
	    					localCursor, mcursor, 
	    					getSortColumn(), MergedCursor.SortOrder.DESCEND, 0L, 0);
	    		}
	    	} catch (Exception ex) {
	    		// fall back to the SMS-only cursor
	    	} finally {
	    		if (localCursor != null && !localCursor.isClosed()) {
	    			if (localCursor.getCount() == 0) {
	    				localCursor.close();
	    			}
	    		}
	    	}
	    }

	    return mcursor;
	}
}
