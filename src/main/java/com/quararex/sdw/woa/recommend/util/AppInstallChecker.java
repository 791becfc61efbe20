package com.quararex.sdw.woa.recommend.util;

/**
 * Whether the screens leave package changes unwatched.
 */
public final class AppInstallChecker {
	private static boolean receiverDisabled = false;

	public static boolean isReceiverDisabled() {
		return receiverDisabled;
	}
}
