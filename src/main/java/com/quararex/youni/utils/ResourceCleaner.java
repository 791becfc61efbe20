package com.quararex.youni.utils;

/**
 * Frees what a finished settings screen leaves behind: its views and bitmaps are collected at
 * once rather than with the next screen's allocations.
 */
public final class ResourceCleaner {

	private ResourceCleaner() {
	}

	public static void clean() {
		System.gc();
	}
}
