/*
 * Builds the payee picker from a room with three occupants, ticks the first and third, taps the
 * footer and checks the numbers returned in order under recipients_numbers.
 */
package com.quararex.youni.modules.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quararex.youni.modules.muc.RoomItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A room's reward: the members picked go back to the room chat as recipients_numbers. */
@RunWith(RobolectricTestRunner.class)
public class SelectPayeeForMucTest {

	@Test
	public void checkedMembersGoBackAsTheRecipients() {
		RoomItem room = new RoomItem();
		room.roomJid = "room1@muc.example";
		// Occupants are given as one string separated by semicolons, here three numbers.
		room.setOccupants("13800000001;13800000002;13800000003");
		SelectPayeeForMucActivity activity = Robolectric.buildActivity(SelectPayeeForMucActivity.class,
				new Intent().putExtra("room", (android.os.Parcelable) room)).setup().get();
		ListView list = activity.getListView();
		// The adapter's count includes the footer view, so it is subtracted to get the member
		// rows.
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		// Position 3 follows the three member rows, so it is the footer; clicking its view returns
		// the result.
		list.getAdapter().getView(3, null, list).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(new String[] { "13800000001", "13800000003" },
				shadowOf(activity).getResultIntent().getStringArrayExtra("recipients_numbers"));
	}
}
