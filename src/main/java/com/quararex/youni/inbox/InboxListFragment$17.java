package com.quararex.youni.inbox;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class InboxListFragment$17 implements DialogInterface.OnKeyListener {
	final InboxListFragment fragment;

	InboxListFragment$17(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onKey(final DialogInterface dialog,
			final int keyCode, final KeyEvent event) {
		// Consumes the search key so it cannot leave or disturb the dialog.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {// swallow the search key
			return true;
		}
		
		InboxListFragment.handleDialogKey();
		// Returns false so every other key keeps its default handling.
		return false;
	}
}
