/*
 * Copies a grid contact's phone number to the clipboard on long press. The number starts as the
 * adapter item's account. A service number is replaced by a string resource; otherwise the stored
 * phone number is used when ContactFinder finds a contact with a non-zero id. Every path returns
 * false, so the long press is never reported as consumed.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.contacts.ContactsGridAdapter;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ClipboardUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;

public final class ContactCopyNumberListener implements AdapterView.OnItemLongClickListener {

    private Activity activity;
    private ContactsListFragment fragment;
    private ContactsGridAdapter adapter;

    public ContactCopyNumberListener(ContactsListFragment fragment, ContactsGridAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
        // The activity is read only once, here, so the fragment must be non-null and attached when
        // this listener is built; if it was null then, every later long press returns false.
        activity = this.fragment.getActivity();
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the grid adapter returns ContactItem objects at each position it is given.
        ContactsGridAdapter.ContactItem item = (ContactsGridAdapter.ContactItem) adapter.getItem(position);

        if (item == null) {
            return false;
        }
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (TextUtils.isEmpty(item.account)) {
            return false;
        }
        String copyNumber = item.account;
        // Service numbers are not copied as stored; the number held in the string resource is
        // copied instead.
        if (NumberFormatUtils.isServiceNumber(copyNumber)) {
            copyNumber = activity.getString(R.string.snda_services_phone_number);
        } else {
            ContactFinder.ContactInfo2 ci = ContactFinder.findContact(copyNumber);
            // An id of 0 counts as not found, so the account itself stays as the copied number.
            if (ci != null && ci.id != 0L) {
                copyNumber = ci.phoneNumber;
            }
            if (PhoneUtils.isChineseMobile(copyNumber)
                    && PhoneUtils.isOverseasNetwork(AppContext.getInstance())) {
                copyNumber = "" + copyNumber;
            } else if (PhoneNumberUtils2.isForeignNumber(AccountUtils.getSelfPhoneNumber())
                    && PhoneUtils.isChineseMobile(copyNumber)) {
                    copyNumber = "" + copyNumber;
                }
            
        }
        ClipboardUtils.copyText(activity, copyNumber);
        return false;
    }

}
