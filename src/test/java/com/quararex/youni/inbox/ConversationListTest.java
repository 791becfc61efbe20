package com.quararex.youni.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

/** The rules the conversation list rests on: one list of both stores' threads, and thread keys. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    private static final String[] PROJECTION = {
        "_id", "date", "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment"
    };

    private static MatrixCursor threads(Object[]... rows) {
        MatrixCursor c = new MatrixCursor(PROJECTION);
        for (Object[] row : rows) {
            c.addRow(new Object[] { row[0], row[1], row[2], "hi", 0, 1, 0, 0 });
        }
        return c;
    }

    private static String ids(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getLong(0)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void smsAndAppThreadsMergeNewestFirstWithoutBlacklisted() {
        ConversationListCursor list = new ConversationListCursor(null, 0);
        list.setCursors(threads(new Object[] { 1L, 100L, "5551" }, new Object[] { 2L, 300L, "5552" }),
                threads(new Object[] { -1L, 200L, "5553" }, new Object[] { -2L, 50L, "5554" }),
                new LinkedList<ConversationListCursor.PendingItem>(),
                new HashSet<String>(Arrays.asList("5552")), null);
        assertEquals("-1 1 -2", ids(list));
        list.moveToFirst();
        assertEquals("5553", list.getString(2));
        assertEquals(0, list.getLong(ConversationListCursor.COLUMN_MESSAGE_ID));
    }

    @Test
    public void strangerListLeavesNamedContactsOutAndPendingItemsCarryOver() {
        LinkedList<ConversationListCursor.PendingItem> pending = new LinkedList<ConversationListCursor.PendingItem>();
        ConversationListCursor.PendingItem item = new ConversationListCursor.PendingItem();
        item.threadId = 2;
        item.messageId = 77;
        pending.add(item);
        ConversationListCursor list = new ConversationListCursor(null, 1);
        list.setCursors(threads(new Object[] { 1L, 100L, "5551000" }, new Object[] { 2L, 90L, "5559999" }), null,
                pending, new HashSet<String>(), new HashSet<String>(Arrays.asList("5551000")));
        assertEquals("2", ids(list));
        list.moveToFirst();
        assertEquals(77, list.getLong(ConversationListCursor.COLUMN_MESSAGE_ID));
        list.release(pending);
        assertEquals(1, pending.size());
    }

    @Test
    public void strangersPhoneThreadsShowAsOneRowAndMakeTheBoxList() {
        HashSet<String> strangers = new HashSet<String>(Arrays.asList("7", "8"));
        ConversationListCursor inbox = new ConversationListCursor(null, 0);
        inbox.setStrangers(strangers);
        inbox.setCursors(threads(new Object[] { 2L, 300L, "8" }, new Object[] { 3L, 200L, "9" },
                new Object[] { 1L, 100L, "7" }), threads(new Object[] { -1L, 400L, "7" }),
                new LinkedList<ConversationListCursor.PendingItem>(), new HashSet<String>(), null);
        assertEquals("-1 2 3", ids(inbox));
        assertEquals(2, inbox.strangerThreadId);
        ConversationListCursor box = new ConversationListCursor(null, 1);
        box.setStrangers(strangers);
        box.setCursors(threads(new Object[] { 2L, 300L, "8" }, new Object[] { 3L, 200L, "9" },
                new Object[] { 1L, 100L, "7" }), null, null, new HashSet<String>(), null);
        assertEquals("2 1", ids(box));
    }

    @Test
    public void threadKeysIgnoreOrderAndNumberForms() {
        assertEquals(new SortedAddressKey(new String[] { "+86 138 0000 1234", "13900001111" }),
                new SortedAddressKey(new String[] { "13900001111", "138-0000-1234" }));
        assertEquals("13800001234 13900001111",
                new SortedAddressKey(new String[] { "13900001111", "+8613800001234" }).toString());
        assertEquals(new AddressKey("+8613800001234"), new AddressKey("138 0000 1234"));
        assertNotEquals(new AddressKey("13800001234"), new AddressKey("13800001235"));
    }
}
