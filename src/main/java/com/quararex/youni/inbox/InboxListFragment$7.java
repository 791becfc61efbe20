package com.quararex.youni.inbox;

import android.content.DialogInterface;

/**
 * Settings menu handler that flips the option chosen by the button index.
 */
final class InboxListFragment$7 implements DialogInterface.OnClickListener {
	final InboxListFragment fragment;

	private final boolean enabled;

	private final boolean mergeEnabled;

	InboxListFragment$7(final InboxListFragment fragment,
			final boolean enabled, final boolean mergeEnabled) {
		this.fragment = fragment;
		this.enabled = enabled;
		this.mergeEnabled = mergeEnabled;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int whichButton) {
		// Index 0 toggles enabled, 1 toggles merging, and anything else counts as a dismiss.
		if (whichButton == 0) {
			this.fragment.setEnabled(!this.enabled);
		} else if (whichButton == 1) {
			// Merge setting is static, so it applies across fragment instances.
			InboxListFragment.setMergeEnabled(!this.mergeEnabled);
		} else {
			InboxListFragment.onDialogDismissed(this.fragment);
		}
	}
}
