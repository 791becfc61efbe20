package com.quararex.youni.inbox;

import android.content.DialogInterface;

import com.quararex.youni.stats.EventLogger;

/**
 * Stranger-merge prompt: button 0 merges, any other button cancels and logs the cancel.
 */
final class InboxListFragment$6 implements DialogInterface.OnClickListener {
	final InboxListFragment fragment;

	InboxListFragment$6(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int whichButton) {
		if (whichButton == 0) {
			this.fragment.mergeStrangers();
		} else {
			// Only the cancel choice is logged.
			EventLogger.logEvent(this.fragment.context, "stranger_merger",
					"cancelStrangerMerger");
			this.fragment.cancelStrangerMerge();
		}
	}
}
