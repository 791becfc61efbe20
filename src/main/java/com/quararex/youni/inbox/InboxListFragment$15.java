package com.quararex.youni.inbox;

import android.content.DialogInterface;

/**
 * Dialog button handler that only dismisses the dialog.
 */
final class InboxListFragment$15 implements DialogInterface.OnClickListener {
	final InboxListFragment fragment;

	InboxListFragment$15(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int whichButton) {
		dialog.dismiss();
	}
}
