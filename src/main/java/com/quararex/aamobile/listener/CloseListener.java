package com.quararex.aamobile.listener;

public interface CloseListener {
	/** The user closed the banner. */
	void onClose();
}
