package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact3.MessageCounters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A contact the user talked with lately, for the picker's recent tab.
 */
public final class RecentContact {

    public String name;

    public String number;

    public long contactId;

    /**
     * The peers of the latest single conversations, newest first, leaving out the excluded numbers
     * (may be null) and the service robots.
     */
    public static ArrayList<RecentContact> loadRecent(Context context, String[] excluded) {
        List<String> skipped = excluded == null ? new ArrayList<String>() : Arrays.asList(excluded);
        ArrayList<RecentContact> contacts = new ArrayList<RecentContact>();
        ArrayList<String> numbers = new ArrayList<String>();
        for (MessageCounters counters : MessageSender.getInstance().getRecentConversations(20)) {
            String number = counters.getLabel();
            // a label with a space is a group conversation
            if (TextUtils.isEmpty(number) || number.indexOf(' ') >= 0 || number.contains("robot")
                    || skipped.contains(number) || numbers.contains(number)) {
                continue;
            }
            numbers.add(number);
            RecentContact contact = new RecentContact();
            contact.number = number;
            ContactFinder.ContactInfo2 info = ContactFinder.findContact(number);
            if (info != null && info.id != 0) {
                contact.name = info.displayName;
                contact.contactId = info.id;
            }
            if (TextUtils.isEmpty(contact.name)) {
                contact.name = number;
            }
            contacts.add(contact);
        }
        return contacts;
    }
}
