package com.quararex.youni.inbox;

import android.view.View;
import android.widget.CheckedTextView;

/**
 * Toggles a checkable row itself and reports the new state to the listener.
 */
final class InboxListFragment$16 implements View.OnClickListener {
	final InboxListFragment fragment;

	private final InboxListFragment.SelectionListener listener;

	InboxListFragment$16(final InboxListFragment fragment,
			final InboxListFragment.SelectionListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	@Override
	public final void onClick(final View view) {
		final CheckedTextView view2cb = (CheckedTextView) view;
		if (view2cb.isChecked()) {
			view2cb.setChecked(false);
		} else {
			view2cb.setChecked(true);
		}
		// Reports the state after the toggle, so listeners see the new value.
		this.listener.onCheckChanged(view2cb.isChecked());
	}
}
