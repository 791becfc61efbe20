/*
 * Reads the scontact_phone values of all special-contact rows with scontact_type 1 through the
 * content resolver. It returns them as an array, or an empty array when there are none or the
 * query fails.
 */
package com.quararex.youni.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class SpecialContactsQuery {
    
    public static String[] getSpecialContactPhones(Context context) {
		Cursor cursor = null;
		String[] empty = new String[] {};
		try {
			cursor = context.getContentResolver().query(
					SpecialContactsTable.uri,
					new String[] { "scontact_phone" },
					"scontact_type=1",
					null, null);
			// The array is sized from getCount before iterating, so each moveToNext fills the next
			// slot in cursor order.
			if (cursor != null && cursor.getCount() > 0) {
				String[] numbers = new String[cursor.getCount()];
				int i = 0;
				String phone;
				while (cursor.moveToNext()) {
					phone = cursor.getString(0);
					numbers[i] = phone;
					i++;
				}

				return numbers;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// A null cursor, zero rows or a caught exception all end here with an empty array, never
		// null.
		return empty;
	}
    
    public interface SpecialContactsTable extends BaseColumns {

        Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/specialcontacts");
    }
}
