package com.quararex.youni.inbox;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.modules.archive.ArchiveActivity;

/**
 * Opens the archive screen from the inbox.
 */
final class InboxListFragment$9 implements View.OnClickListener {
	final InboxListFragment fragment;

	InboxListFragment$9(final InboxListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View v) {
		// Uses the fragment context, which is non-null only while attached.
		final Intent intent = new Intent(this.fragment.context,
				ArchiveActivity.class);
		this.fragment.startActivity(intent);
	}
}
