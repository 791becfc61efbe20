package com.quararex.aamobile.rotation;

/**
 * Shows a banner's ads one after another and opens the one shown when it is tapped.
 */
public interface AdRotator {
	void start();

	void stop();

	void handleClick();
}
