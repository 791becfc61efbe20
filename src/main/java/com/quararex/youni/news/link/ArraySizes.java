package com.quararex.youni.news.link;

/**
 * Array sizes that fit the allocator's buckets, so that growing an array wastes little memory.
 */
final class ArraySizes {
	private ArraySizes() {
	}

	/** A length of at least need longs whose byte size is a power of two less 12 (the header). */
	static int idealSize(int need) {
		int bytes = need * 8;
		for (int i = 4; i < 32; i++) {
			if (bytes <= (1 << i) - 12) {
				return ((1 << i) - 12) / 8;
			}
		}
		return need;
	}
}
