/*
 * Turns a tap on the contacts list's action sheet into the matching screen launch, using the
 * fragment held since construction both for its host activity and for startActivity. Positions 0
 * to 3 open, in order, a blank mini card editor, a separate plugin app, the group chat creator and
 * a batch invite picker; any other position does nothing. The plugin receives the user's phone
 * number, account number and SecurityManager's stored value only when the package manager reports
 * that its signatures match this app's. A missing plugin falls back to the fragment's own
 * openFindFriendPlugin handler.
 */
package com.quararex.youni.modules.contacts.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.modules.muc.MucRoomCreateActivity;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.dialog.ActionSheet;

public final class ActionSheetCallback implements ActionSheet.ActionSheetListener {
    /**
     * Source of the host activity and of the favorites list; a null fragment, or one no longer
     * attached, turns every click into a no-op.
     */
    private ContactsListFragment fragment;

    public ActionSheetCallback(ContactsListFragment actualActivity) {
        this.fragment = actualActivity;
    }

    @Override
    public final void onClick(ActionSheet socialSheet, int position) {
        // getActivity() is null once the fragment is detached, and every case needs a Context to
        // build its Intent.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        switch (position) {
            case 0:
                // create new mini card
                Intent i = new Intent(fragment.getActivity(), MinipageEditPage.class);
                // Empty name and mobile extras make the editor start blank rather than prefilled;
                // the edit action fills the same two keys with a contact's values.
                i.putExtra("name", "");
                i.putExtra("mobile", "");

                fragment.getActivity().startActivity(i);
                break;
            case 1:
                // find friend plugin
                try {
                    Intent intent = new Intent("com.quararex.youni.action.PLUGIN_MAIN");
                    // Setting the package makes the action resolve only inside that one app; if
                    // nothing there handles it, startActivity throws ActivityNotFoundException,
                    // which is caught below.
                    intent.setPackage("com.quararex.youni.plugin.fr");

                    // add extras, only for a plugin signed with this app's certificate
                    if (fragment.getActivity().getPackageManager().checkSignatures(
                            fragment.getActivity().getPackageName(), "com.quararex.youni.plugin.fr")
                            == PackageManager.SIGNATURE_MATCH) {

                        intent.putExtra("self_phone_number", AccountUtils.getSelfPhoneNumber());

                        intent.putExtra("self_num_account", AccountUtils.getNumAccount());

                        intent.putExtra("server_des", SecurityManager.getStoredDes());
                    }

                    fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fallback taken when the plugin package is absent or does not handle the
                    // action.
                    fragment.openFindFriendPlugin();
                }
                break;
            case 2:
                // 创建群聊
                Intent mucIntent = new Intent(fragment.getActivity(), MucRoomCreateActivity.class);
                fragment.startActivity(mucIntent);
                break;
            case 3:
                // 批量邀请好友
                Intent batchInviteIntent = new Intent(fragment.getActivity(),
                        ContactSelectActivity.class);
                batchInviteIntent.putExtra("is_batch_invite", true);
                batchInviteIntent.putExtra("title",
                        fragment.getActivity().getString(R.string.contacts_tab_batch_invite));
                batchInviteIntent.putExtra("is_fitler", false);
                // Favorite accounts are passed in recipients_numbers in list order; with a null or
                // empty favorites list the extra is left out entirely.
                if (fragment.favoriteContacts != null && fragment.favoriteContacts.size() > 0) {
                    String[] exclusives = new String[fragment.favoriteContacts.size()];
                    for (int index = 0; index < fragment.favoriteContacts.size(); index++) {
                        exclusives[index] = fragment.favoriteContacts.get(index).account;
                    }
                    batchInviteIntent.putExtra("recipients_numbers", exclusives);
                }
                fragment.startActivity(batchInviteIntent);
                break;

        }
    }
}
