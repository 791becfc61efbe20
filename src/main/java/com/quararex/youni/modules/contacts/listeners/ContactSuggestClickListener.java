/*
 * Handles taps on the favorites grid. A position whose adapter item is null opens the fragment's
 * favorites editor. Any other position opens a chat with that contact, with the grid item's fields
 * copied into a fresh ConversationInfo that is passed as the "item" extra.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.modules.contacts.ContactsGridAdapter;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.contact2.ConversationInfo;

public final class ContactSuggestClickListener implements AdapterView.OnItemClickListener {
    private ContactsListFragment fragment;
    private ContactsGridAdapter adapter;

    public ContactSuggestClickListener(ContactsListFragment fragment, ContactsGridAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item marks the slot that edits the favorites rather than a contact.
        if (adapter.getItem(position) == null) {
            if (fragment != null) {
                fragment.editFavorites();
            }
        } else {
            ContactsGridAdapter.ContactItem item = (ContactsGridAdapter.ContactItem) adapter.getItem(position);

            // flagged is mapped onto isRobot and youniName onto signature; the other three fields
            // copy across unchanged.
            ConversationInfo user = new ConversationInfo();
            user.displayName = item.name;
            user.address = item.account;
            user.contactId = item.contactId;
            user.signature = item.youniName;
            user.isRobot = item.flagged;

            Intent intent = new Intent(fragment.getActivity(), ChatActivity.class);
            intent.putExtra("item", user);
            fragment.getActivity().startActivity(intent);
        }
    }
}
