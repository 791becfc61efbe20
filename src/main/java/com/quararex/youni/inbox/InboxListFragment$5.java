package com.quararex.youni.inbox;

import android.content.DialogInterface;

import com.quararex.youni.modules.contact2.ConversationInfo;

/**
 * Confirm handler that removes the given contact's conversation.
 */
final class InboxListFragment$5 implements DialogInterface.OnClickListener {
	final InboxListFragment fragment;

	private final ConversationInfo contact;

	InboxListFragment$5(final InboxListFragment fragment,
			final ConversationInfo contact) {
		this.fragment = fragment;
		this.contact = contact;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int arg1) {
		// Delegates to the fragment, which owns the list state.
		InboxListFragment.removeContact(this.fragment, this.contact);
	}
}
