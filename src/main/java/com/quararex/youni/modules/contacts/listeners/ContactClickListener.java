/*
 * Routes a tap on a contacts list row either to a chat or to one of the header entries. Rows whose
 * adapter item is a Cursor become a ConversationInfo through ContactsHelper.buildContact and are
 * handed to the fragment's openChat. Every other row is identified by an Integer tag on its view.
 * Tag 1 opens the group rooms list. Tag 2 opens registration or login when no own phone number is
 * stored, and otherwise the main or guide screen depending on a stored setup flag. Tag 3 opens a
 * chat addressed to the user's own number.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.MucRoomsActivity;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.contacts.ContactsHelper;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.guide.WineGuideActivity;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

public final class ContactClickListener implements AdapterView.OnItemClickListener {

    ContactsListFragment fragment;

    public ContactClickListener(ContactsListFragment f) {
        this.fragment = f;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All three guards return silently, so a tap during detach, or on a list with no adapter
        // or view, does nothing.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }

        if (parent == null || parent.getAdapter() == null) {
            return;
        }

        if (view == null) {
            return;
        }

        Adapter mAdapter = (Adapter) parent.getAdapter();
        Object selected = mAdapter.getItem(position);
        // The instanceof test already rules out null, so non-Cursor and null items both fall to
        // the tag branch.
        if (selected != null && selected instanceof Cursor) {
            Cursor cursor = (Cursor) selected;
            ConversationInfo info = ContactsHelper.buildContact(cursor);

            // buildContact may return null for a row it cannot turn into a contact; the tap is
            // then ignored.
            if (info == null) {
                return;
            }

            fragment.openChat(info);
        } else {
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }

            // Header rows must carry an Integer tag; a value other than 1, 2 or 3 falls through
            // every branch and nothing opens.
            int viewType = ((Integer) tag).intValue();
            if (viewType == 1) {
                // 来自header
                Activity activity = fragment.getActivity();
                Intent intent = new Intent(activity, MucRoomsActivity.class);
                intent.putExtras(new Bundle());
                fragment.startActivity(intent);
            } else if (viewType == 2) {
                // The flag defaults to false, so a user who never completed setup is sent to the
                // guide screen.
                boolean isSetup = fragment.getActivity()
                        .getSharedPreferences("wine_settings", Context.MODE_PRIVATE).getBoolean("is_setup", false);
                String phoneNumber = AccountUtils.getSelfPhoneNumber();
                // With no own phone number, RegistActivity.needsRegiste chooses between the
                // registration screen and the login flow, and the setup flag read above is not
                // used.
                if (TextUtils.isEmpty(phoneNumber)) {
                    if (RegistActivity.needsRegiste(fragment.getActivity())) {
                        Intent intent = new Intent(fragment.getActivity(), RegistActivity.class);
                        fragment.getActivity().startActivity(intent);
                    } else {
                        RegisterManager.getInstance();
                        RegisterManager.startLoginActivity(fragment.getActivity(), true);
                    }
                } else {
                    if (isSetup) {
                        fragment.startActivity(new Intent(fragment.getActivity(), WineMainActivity.class));
                    } else {
                        fragment.startActivity(new Intent(fragment.getActivity(), WineGuideActivity.class));
                    }
                }
            } else if (viewType == 3) {
                Activity activity = fragment.getActivity();
                Intent intent = new Intent(activity, ChatActivity.class);
                // Only address is set, to the user's own number, so the chat that opens is with
                // oneself.
                ConversationInfo user = new ConversationInfo();
                user.address = AccountUtils.getSelfPhoneNumber();
                intent.putExtra("item", user);
                fragment.startActivity(intent);
            }
        }
    }
}
