package com.quararex.youni.inbox;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;

/**
 * The conversation list as one cursor: the system's SMS threads and the app's own threads, newest
 * first, without blacklisted threads. Columns are those of the thread cursors (0 _id, 1 date,
 * 2 recipient_ids ...); column 20 holds the id of a message still pending in the thread, or 0.
 */
public class ConversationListCursor extends AbstractCursor {
	public static final int COLUMN_MESSAGE_ID = 20;

	/** A message that is on its way in a thread and not in the stores yet. */
	public static final class PendingItem {
		public long threadId;
		public long messageId;
	}

	private final int mode;
	private Cursor[] cursors = new Cursor[0];
	/** Each row as {cursor index, position}. */
	private final ArrayList<int[]> rows = new ArrayList<int[]>();
	private final HashMap<Long, PendingItem> pendingByThread = new HashMap<Long, PendingItem>();
	private String[] columnNames = new String[0];
	private Cursor current;
	private HashSet<String> strangers;
	/** The phone's thread that stands for all the strangers' threads in the list, 0 when none. */
	public long strangerThreadId;

	/** mode 1 lists the strangers' threads, mode 0 every thread. */
	public ConversationListCursor(Context context, int mode) {
		this.mode = mode;
	}

	/**
	 * The recipients (of the phone's threads) that are strangers: in mode 0 their threads show as
	 * one row, the newest of them; mode 1 lists only their threads. Set before setCursors.
	 */
	public void setStrangers(HashSet<String> recipients) {
		strangers = recipients;
	}

	/**
	 * Merges the SMS and app thread cursors (either may be null). The pending items are taken over
	 * from the last list. contactsNames, when given, holds the first 7 characters of the named
	 * contacts' recipients: the stranger list leaves those out.
	 */
	public void setCursors(Cursor smsCursor, Cursor appCursor, Queue<PendingItem> pending,
			HashSet<String> blacklisted, HashSet<String> contactsNames) {
		cursors = new Cursor[] { smsCursor, appCursor };
		if (pending != null) {
			for (PendingItem item : pending) {
				pendingByThread.put(item.threadId, item);
			}
			pending.clear();
		}
		for (Cursor c : cursors) {
			if (c != null) {
				String[] names = c.getColumnNames();
				columnNames = new String[Math.max(names.length, COLUMN_MESSAGE_ID + 1)];
				for (int i = 0; i < columnNames.length; i++) {
					columnNames[i] = i < names.length ? names[i] : "_c" + i;
				}
				columnNames[COLUMN_MESSAGE_ID] = "message_id";
				break;
			}
		}
		int[] next = new int[2];
		while (true) {
			int pick = -1;
			long newest = Long.MIN_VALUE;
			for (int i = 0; i < 2; i++) {
				Cursor c = cursors[i];
				if (c != null && !c.isClosed() && c.moveToPosition(next[i])) {
					long date = c.getLong(1);
					if (pick < 0 || date > newest) {
						pick = i;
						newest = date;
					}
				}
			}
			if (pick < 0) {
				break;
			}
			Cursor c = cursors[pick];
			String recipients = c.getString(2);
			if (keep(recipients, blacklisted, contactsNames) && keepStranger(c, pick == 0, recipients)) {
				rows.add(new int[] { pick, next[pick] });
			}
			next[pick]++;
		}
	}

	private boolean keep(String recipients, HashSet<String> blacklisted, HashSet<String> contactsNames) {
		if (recipients != null && blacklisted != null && blacklisted.contains(recipients)) {
			return false;
		}
		if (mode == 1 && contactsNames != null && recipients != null) {
			String prefix = recipients.length() > 7 ? recipients.substring(0, 7) : recipients;
			return !contactsNames.contains(prefix);
		}
		return true;
	}

	private boolean keepStranger(Cursor c, boolean phoneThread, String recipients) {
		if (strangers == null) {
			return true;
		}
		boolean stranger = phoneThread && recipients != null && strangers.contains(recipients);
		if (mode == 1) {
			return stranger;
		}
		if (!stranger) {
			return true;
		}
		if (strangerThreadId != 0) {
			return false;
		}
		strangerThreadId = c.getLong(0);
		return true;
	}

	/** Hands the pending items on to the next list. */
	public void release(Queue<PendingItem> queue) {
		if (queue != null) {
			queue.addAll(pendingByThread.values());
		}
		pendingByThread.clear();
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		int[] row = rows.get(newPosition);
		current = cursors[row[0]];
		return current.moveToPosition(row[1]);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	private boolean outside(int column) {
		return column >= current.getColumnCount();
	}

	@Override
	public long getLong(int column) {
		if (column == COLUMN_MESSAGE_ID) {
			PendingItem item = pendingByThread.get(current.getLong(0));
			return item == null ? 0 : item.messageId;
		}
		return outside(column) ? 0 : current.getLong(column);
	}

	@Override
	public String getString(int column) {
		if (column == COLUMN_MESSAGE_ID) {
			return String.valueOf(getLong(column));
		}
		return outside(column) ? null : current.getString(column);
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return outside(column) ? 0 : current.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return outside(column) ? 0 : current.getDouble(column);
	}

	@Override
	public boolean isNull(int column) {
		return column != COLUMN_MESSAGE_ID && (outside(column) || current.isNull(column));
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		for (Cursor c : cursors) {
			if (c != null) {
				c.registerContentObserver(observer);
			}
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		for (Cursor c : cursors) {
			if (c != null) {
				try {
					c.unregisterContentObserver(observer);
				} catch (IllegalStateException e) {
					// not registered with this cursor
				}
			}
		}
	}

	@Override
	public void close() {
		for (Cursor c : cursors) {
			if (c != null) {
				c.close();
			}
		}
		super.close();
	}
}
