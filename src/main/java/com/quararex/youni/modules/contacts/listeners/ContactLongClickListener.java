/*
 * Shows the action sheet for a long press on a cursor-backed contacts row. The row becomes a
 * ConversationInfo through ContactsHelper.buildContact and is stored on the fragment's
 * contactsHeaderListener, which is also the sheet's listener and receives the index of the chosen
 * item. Service numbers get a one-item sheet and every other contact a five-item one. The sheet is
 * kept in fragment.actionSheet.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.quararex.youni.R;
import com.quararex.youni.modules.contacts.ContactsHelper;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.wine.dialog.ActionSheet;

/**
 * 1. init action-sheet
 * 2. get user info
 */
public final class ContactLongClickListener implements AdapterView.OnItemLongClickListener {
    private ContactsListFragment fragment;

    public ContactLongClickListener(ContactsListFragment actualActivity) {
        this.fragment = actualActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The keyboard helper's input is reset before the row is inspected, so the reset happens
        // even when the item turns out not to be a contact.
        if (fragment == null || fragment.getActivity() == null)
            return false;
        else
            fragment.keyboardHelper.resetInput();

        Adapter mAdapter = (Adapter) parent.getAdapter();
        Object selected = mAdapter.getItem(position);
        // The instanceof test also rules out null items, which fall through to return false.
        if (selected != null && selected instanceof Cursor) {
            Cursor cursor = (Cursor) selected;
            ConversationInfo info = ContactsHelper.buildContact(cursor);
            if (info == null) {
                return false;
            }

            // Service numbers are offered only the first entry, so the card, edit, delete and
            // blacklist positions can never be picked for them.
            if (NumberFormatUtils.isServiceNumber(info.address)) {
                // The contact is stored before the sheet is shown because the listener reads it
                // only when an item is picked.
                fragment.contactsHeaderListener.setContact(info);
                fragment.actionSheet = ActionSheet.newInstance(
                        new CharSequence[] {
                            fragment.getActivity().getResources()
                                    .getString(R.string.menu_call)
                        }, fragment.contactsHeaderListener, null);
                fragment.actionSheet.show(fragment.getFragmentManager());
            } else {
                boolean isRobot = info.isRobot;

                fragment.contactsHeaderListener.setContact(info);
                // The label order fixes the index passed to contactsHeaderListener, so these five
                // labels must stay in step with positions 0 to 4 of that listener's switch.
                fragment.actionSheet = ActionSheet.newInstance(new CharSequence[] {
                        fragment.getActivity().getResources()
                                .getString(R.string.menu_call),
                        fragment.getActivity().getResources()
                                .getString(R.string.menu_send_contact),
                        fragment.getActivity().getResources()
                                .getString(R.string.menu_edit_contact),
                        fragment.getActivity().getResources()
                                .getString(R.string.menu_delete_contact),
                        fragment.getActivity().getResources()
                                .getString(R.string.menu_add_blacak_list) }, fragment.contactsHeaderListener, null);

                fragment.actionSheet.show(fragment.getFragmentManager());
            }
            // Returning true reports the long press as consumed once a sheet has been shown.
            return true;
        }
        // Items that are not cursors leave the long press unhandled.
        return false;
    }

}
