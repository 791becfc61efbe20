package com.quararex.youni.inbox;

import com.quararex.youni.AppContext;

/**
 * Refreshes the list once the fragment is attached, fetching the network API first.
 */
final class InboxListFragment$27 implements Runnable {
	final InboxListFragment fragment;

	InboxListFragment$27(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// Skipped when detached, since context is null then.
		if (this.fragment.context != null) {
			this.fragment.networkApi = ((AppContext) this.fragment.context.getApplicationContext())
					.getNetworkApi();
			InboxListFragment.refreshList(this.fragment, false);
		}
	}
}
