package com.quararex.youni.modules.contact2;

/**
 * Actions a host of the conversation list offers on its rows.
 */
public final class InboxActions {
	private InboxActions() {
	}

	/** Implemented by the screens hosting InboxAdapter. */
	public static interface InboxActionListener {
	}
}
