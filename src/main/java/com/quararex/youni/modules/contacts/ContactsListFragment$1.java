package com.quararex.youni.modules.contacts;

import com.quararex.youni.modules.search.SearchResultAdapter;

/**
 * Result changes from allContactsAdapter need no action; this fragment only attaches the listener.
 */
final class ContactsListFragment$1 implements SearchResultAdapter.ResultsListener {
	final ContactsListFragment fragment;

	ContactsListFragment$1(ContactsListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onResultsChanged() {
		// nothing to do when the search results change
	}
}
