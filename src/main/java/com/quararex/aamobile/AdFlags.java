package com.quararex.aamobile;

/**
 * How banners show: without the entry animation, and with a close button.
 */
public final class AdFlags {
	public static boolean noAnimation = false;
	public static boolean closable = false;
}
