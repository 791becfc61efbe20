package com.quararex.youni.inbox;

import com.quararex.youni.mms.ui.MessageDetailDialog;
import com.quararex.youni.modules.contact2.ConversationInfo;

/**
 * Reply handler for the message detail dialog: blocks the contact, then closes the dialog.
 */
final class InboxListFragment$10 implements MessageDetailDialog.ReplyListener {
	final InboxListFragment fragment;

	private final ConversationInfo contact;
	private final MessageDetailDialog dialog;

	InboxListFragment$10(final InboxListFragment fragment,
			final ConversationInfo mmsContact, final MessageDetailDialog dialog) {
		this.fragment = fragment;
		contact = mmsContact;
		this.dialog = dialog;
	}

	@Override
	public final void onReply() {
		// The true flag is passed as given to blockContact.
		InboxListFragment.blockContact(this.fragment, contact, true);
		dialog.dismiss();
	}
}
