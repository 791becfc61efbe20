package com.quararex.youni.inbox;

import android.provider.Telephony;

import com.quararex.youni.utils.async.BackgroundTask;

/**
 * Deletes every conversation off the main thread, then reports completion.
 */
final class InboxListFragment$28 extends BackgroundTask {
	final InboxListFragment fragment;

	InboxListFragment$28(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		Void v = null;
		if (this.fragment.context != null) {
			try {
				// Delete errors are swallowed; completion is still reported.
				this.fragment.context.getContentResolver().delete(Telephony.Threads.CONTENT_URI, null, null);
			} catch (Exception e) {
			}
		}
		InboxListFragment.onAllThreadsDeleted(this.fragment);
		return v;
	}

}
