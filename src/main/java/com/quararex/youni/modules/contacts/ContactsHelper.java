/*
 * Converts rows of a contacts cursor into ConversationInfo objects and sets the page indicator
 * dots of a ContactsListFragment. buildContact reads only the row the cursor is already on, so the
 * caller moves the cursor first. updateIndicators expects the fragment's pageDots array to hold at
 * least five image views.
 */
package com.quararex.youni.modules.contacts;

import android.database.Cursor;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;

public final class ContactsHelper
{
    /**
     * A null cursor gives null. Otherwise column 1 becomes contactId, column 3 the address, and
     * column 4 sets isRobot when non-zero, the same column that fillItems stores as flagged.
     */
    public static ConversationInfo buildContact(final Cursor c)
    {
        if (c == null) {
            return null;
        }
        // Column 5 feeds signature and column 2 feeds displayName (ContactColumns); the same column
        // layout is read by ContactsGridAdapter.fillItems, so both must change together.
        String extra1 = c.getString(5);
        String extra2 = c.getString(2);
        ConversationInfo conversationInfo = new ConversationInfo();

        conversationInfo.displayName = extra2;
        conversationInfo.signature = extra1;
        
        long id = c.getLong(1);
        String account = c.getString(3);
        conversationInfo.contactId = id;
        conversationInfo.address = account;
        
        if (c.getInt(4) == 0) {
            conversationInfo.isRobot = false;
        } else {
            conversationInfo.isRobot = true;
        }
        return conversationInfo;
    }
    
	/**
	 * Paints the dot whose index equals page blue and the other four gray, so exactly one of dots
	 * 0 to 4 is highlighted. Each case writes all five dots because an earlier call may have left
	 * any of them blue.
	 */
	public static void updateIndicators(ContactsListFragment listFragment, int page) {
		switch (page) {
		case 0:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			break;
		case 1:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			break;
		case 2:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);

			break;
		case 3:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);

			break;
		case 4:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			break;
		// A page of -1 or 5, for example, ends here and shows the first dot as current, as for
		// page 0.
		default:
			listFragment.pageDots[0].setImageResource(R.drawable.contacts_list_fragment_blue_indicator);
			listFragment.pageDots[1].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[2].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[3].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
			listFragment.pageDots[4].setImageResource(R.drawable.contacts_list_fragment_gray_indicator);
		}
	}
    
}
