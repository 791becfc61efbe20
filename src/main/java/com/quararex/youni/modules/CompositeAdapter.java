package com.quararex.youni.modules;

import android.widget.ListAdapter;

/**
 * The contact picker's list: list adapters joined as ContactsMergeAdapter joins them, each in the
 * list from the start; here showAdapter puts an adapter in the list and hideAdapter takes it out.
 */
public class CompositeAdapter extends ContactsMergeAdapter {

	@Override
	public final void showAdapter(ListAdapter adapter) {
		setListed(adapter, true);
	}

	@Override
	public final void hideAdapter(ListAdapter adapter) {
		setListed(adapter, false);
	}

	public final boolean isAdapterHidden(ListAdapter adapter) {
		return !isListed(adapter);
	}
}
