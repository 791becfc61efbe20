/*
 * Presents two message cursors as one cursor with a single row per distinct one-address
 * conversation. The constructor walks both sources together, taking whichever has the later date
 * in column 1. It records each kept row as a RowRef holding a source index and position. onMove
 * positions the matching source, and every getter reads from the source the current row points to.
 * Column metadata comes from the first non-null source, so both sources must share a column
 * layout. Until finishLoading is called, getCount exposes only the non-contact rows at the front.
 */
package com.quararex.youni.modules.contacts2;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.inbox.AddressKey;
import com.quararex.youni.inbox.ConversationKey;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * SMS和彩信的缓存Cursor
 * 
 * 
 */
public final class MergedCursor extends AbstractCursor {

	Context context;
	/**
	 * These mark bucket boundaries in rows, with leadingCount <= insertIndex <= visibleCount: rows
	 * before leadingCount start with a single 0, rows before visibleCount are every non-contact
	 * row, and contacts sit after them.
	 */
	int leadingCount;
	int insertIndex;
	int visibleCount;
	private boolean loadFinished = false;
	Cursor[] cursors;
	/**
	 * Keyed by address so each conversation gets one row; filtered-out addresses are never stored,
	 * so they are checked again on each occurrence.
	 */
	HashMap<ConversationKey, RowRef> rowsByKey;
	ArrayList<RowRef> rows;
	private JSONObject reversedNumbers;

	/**
	 * The argument is ignored; after this call getCount reports every row, contacts included.
	 */
	public final void finishLoading(boolean areCursorsClosed) {
		loadFinished = true;
	}

	/**
	 * cursorIndex is 0 for the first source and 1 for the second; position is that source's row,
	 * and seenPosition is the row of the latest repeat of the same address.
	 */
	private static final class RowRef {
		int cursorIndex;
		int position;
		int seenPosition;
	}

	/**
	 * 合并Cursor
	 * 
	 * @param context
	 * @param cursor1
	 * @param cursor2
	 * @param contactphones
	 * @param blockphones
	 * @param reversedNumbers
	 */
	public MergedCursor(Context context, Cursor cursor1, Cursor cursor2,
			HashSet<String> contactphones, HashSet<String> blockphones,
			JSONObject reversedNumbers) {
		this.context = context;
		cursors = new Cursor[] { cursor1, cursor2 };
		rowsByKey = new HashMap<ConversationKey, RowRef>();
		rows = new ArrayList<RowRef>();
		this.reversedNumbers = reversedNumbers;
		mergeCursors(cursor1, cursor2, contactphones, blockphones);
	}

	private void mergeCursors(Cursor cursor1, Cursor cursor2,
			HashSet<String> contactphones, HashSet<String> blockphones) {
		if (cursor1 != null && cursor1.getCount() > 0) {
			cursor1.moveToFirst();
		}
		if (cursor2 != null && cursor2.getCount() > 0) {
			cursor2.moveToFirst();
		}
		if (cursor1 != null && cursor2 != null && cursor1.getCount() > 0
				&& cursor2.getCount() > 0) {
			long sms_date = 0;
			long mms_date = 0;
			while (!cursor1.isAfterLast() && !cursor2.isAfterLast()) {
				sms_date = cursor1.getLong(1);
				mms_date = cursor2.getLong(1);
				// Takes the later date first, with ties going to the second source. Example: a
				// first-source date of 500 and a second of 300 gives 300 < 500, so the first
				// source's row is added and only that source advances.
				if (mms_date < sms_date) {
					// The first source's addresses are parsed by RecipientUtils.getAddresses,
					// while the second's are split on spaces; either way only single-address rows
					// survive addEntries.
					String[] addressFromString = RecipientUtils
							.getAddresses(cursor1.getString(2));
					if (addressFromString != null && addressFromString.length > 0) {
						addEntries(addressFromString, cursor1, 0, contactphones,
								blockphones);
					}
					cursor1.moveToNext();
				} else {
					String str = cursor2.getString(2);
					addEntries(str.split(" "), cursor2, 1, contactphones,
							blockphones);
					cursor2.moveToNext();
				}
			}
		}
		// Drains whatever rows remain in each source after the other runs out, then rewinds it to
		// -1 so that onMove starts from an unpositioned cursor.
		if (cursor1 != null && cursor1.getCount() > 0) {
			while (!cursor1.isAfterLast()) {
				String[] addressFromString = RecipientUtils.getAddresses(cursor1
						.getString(2));
				if (addressFromString != null && addressFromString.length > 0) {
					addEntries(addressFromString, cursor1, 0, contactphones,
							blockphones);
				}
				cursor1.moveToNext();
			}
			cursor1.moveToPosition(-1);
		}
		if (cursor2 != null && cursor2.getCount() > 0) {
			while (!cursor2.isAfterLast()) {
				String str = cursor2.getString(2);
				addEntries(str.split(" "), cursor2, 1, contactphones,
						blockphones);
				cursor2.moveToNext();
			}
			cursor2.moveToPosition(-1);
		}
	}

	private void addEntries(String[] address, Cursor cursor, int i,
			HashSet<String> contactphones, HashSet<String> blockphones) {
		// Rows with several addresses are ignored entirely.
		if (address.length == 1) {
			AddressKey key = new AddressKey(address[0]);
			// A repeated address keeps the first row it was seen on and only records the new
			// position in seenPosition.
			if (rowsByKey.containsKey(key)) {
				RowRef ref = rowsByKey.get(key);
				ref.seenPosition = cursor.getPosition();
			} else {
				String inboxAddress = address[0];
				String contactPhoneNumber = ViewUtils.normalizeNumber(address[0]);
				boolean isInBlockPhones = blockphones
						.contains(contactPhoneNumber);
				if (isInBlockPhones) {
					return;
				}
				// Empty addresses, ones containing "robot" or "wappush", group-chat domains, the
				// user's own number and one fixed number are never listed.
				if (TextUtils.isEmpty(inboxAddress)
						|| inboxAddress.contains("robot")
						|| MucHelper.hasMucDomain(inboxAddress)
						|| MucHelper.hasCompactMucDomain(inboxAddress)
						|| inboxAddress.equals(AccountUtils
								.getSelfPhoneNumber())
						|| inboxAddress.toLowerCase().contains("wappush")
						|| inboxAddress.equals("5208890")) {
					return;
				}
				RowRef ref2 = new RowRef();
				ref2.position = cursor.getPosition();
				ref2.cursorIndex = i;
				rowsByKey.put(key, ref2);
				// The normalized number reversed, e.g. "12345" becomes "54321", because that is
				// the form looked up in reversedNumbers.
				String address_dc = TextUtils.getReverse(contactPhoneNumber, 0,
						contactPhoneNumber.length()).toString();
				boolean hasDC = reversedNumbers != null
						&& reversedNumbers.has(address_dc);
				boolean isContact = contactphones.contains(contactPhoneNumber);
				// True for one leading zero but not two: "0123" counts, "00123" does not.
				boolean startsWithCC = address[0].startsWith("0")
						&& !address[0].startsWith("00");
				// The checks run in order, so a reversedNumbers match goes among the visible rows
				// even when it is also a contact. Example from empty: plain X goes to 0, giving
				// [X]; a match D goes to visibleCount 1, giving [X, D]; leading-zero C goes to
				// leadingCount 0, giving [C, X, D]; plain Y goes to insertIndex 2, giving [C, X,
				// Y, D]. Contacts are always appended after these.
				if (hasDC) {
					inboxAddress.equals("13000000000");
					rows.add(visibleCount, ref2);
					visibleCount++;
				} else if (isContact) {
					inboxAddress.equals("13000000000");
					rows.add(ref2);
				} else if (startsWithCC) {
					inboxAddress.equals("13000000000");
					rows.add(leadingCount, ref2);
					insertIndex++;
					leadingCount++;
					visibleCount++;
				} else {
					inboxAddress.equals("13000000000");
					rows.add(insertIndex, ref2);
					insertIndex++;
					visibleCount++;
				}
			}
		}
	}

	public final boolean isClosed() {
		// True only when every non-null source is closed, and also when both are null.
		boolean z = true;
		int i = 0;
		while (i < cursors.length) {
			if (cursors[i] != null) {
				z = z && cursors[i].isClosed();
			}
			i++;
		}
		return z;
	}

	public final void close() {
		int i = 0;
		while (i < cursors.length) {
			if (cursors[i] != null) {
				cursors[i].close();
			}
			i++;
		}
		super.close();
	}

	/**
	 * i2 is the new position; targets outside rows fail, and otherwise the result is whether the
	 * source could move to the stored row.
	 */
	public final boolean onMove(int i, int i2) {
		if (i2 >= rows.size() || i2 < 0) {
			return false;
		}
		RowRef ref = (rows.get(i2));
		return cursors[ref.cursorIndex].moveToPosition(ref.position);
	}

	public final int getCount() {
		// While loading, contacts stay hidden as long as there is at least one non-contact row;
		// with none, every row counts.
		if (!loadFinished && visibleCount > 0) {
			return visibleCount;
		}
		return rows.size();
	}

	public final String[] getColumnNames() {
		if (cursors != null) {
			int i = 0;
			while (i < cursors.length) {
				if (cursors[i] == null) {
					i++;
				} else {
					return cursors[i].getColumnNames();
				}
			}
			return null;
		}
		return null;
	}

	private Cursor currentCursor() {
		// Out-of-range positions yield null, which makes the getters below return null, 0 or true.
		if (getPosition() < 0 || getPosition() >= rows.size()) {
			return null;
		}
		Cursor cursor3 = cursors[((rows.get(getPosition())).cursorIndex)];
		return cursor3;
	}

	public final String getString(int i) {
		// Reads the source at the row onMove placed it on; nothing here repositions it.
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? null : cursor2.getString(i);
	}

	public final short getShort(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? 0 : cursor2.getShort(i);
	}

	public final int getInt(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? 0 : cursor2.getInt(i);
	}

	public final long getLong(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? 0 : cursor2.getLong(i);
	}

	public final float getFloat(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? 0 : cursor2.getFloat(i);
	}

	public final double getDouble(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? 0 : cursor2.getDouble(i);
	}

	public final boolean isNull(int i) {
		Cursor cursor2 = currentCursor();
		return cursor2 == null ? true : cursor2.isNull(i);
	}

	public final int getColumnIndex(String name) {
		// Like the other column lookups, this uses only the first non-null source.
		int i = 0;
		while (i < cursors.length) {
			if (cursors[i] != null) {
				return cursors[i].getColumnIndex(name);
			}
			i++;
		}
		return -1;
	}

	public final int getColumnIndexOrThrow(String name)
			throws IllegalArgumentException {
		int i = 0;
		while (i < cursors.length) {
			if (cursors[i] != null) {
				return cursors[i].getColumnIndexOrThrow(name);
			}
			i++;
		}
		// Reached only when both sources are null.
		throw new IllegalArgumentException(name + " is not found in cursor");
	}

	public final String getColumnName(int i) {
		int i2 = 0;
		while (i2 < cursors.length) {
			if (cursors[i2] != null) {
				return cursors[i2].getColumnName(i);
			}
			i2++;
		}
		return null;
	}

	public final int getColumnCount() {
		int i = 0;
		while (i < cursors.length) {
			if (cursors[i] != null) {
				return cursors[i].getColumnCount();
			}
			i++;
		}
		return 0;
	}
}
