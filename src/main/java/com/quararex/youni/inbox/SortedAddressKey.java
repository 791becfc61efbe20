package com.quararex.youni.inbox;

import com.quararex.youni.utils.ViewUtils;

import java.util.Arrays;

/**
 * The key of a conversation with several recipients: the normalized addresses in sorted order,
 * joined by spaces, so the order the addresses come in does not matter.
 */
public final class SortedAddressKey extends ConversationKey {
	public SortedAddressKey(String[] addresses) {
		super(join(addresses));
	}

	private static String join(String[] addresses) {
		String[] normalized = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			normalized[i] = ViewUtils.normalizeAddress(addresses[i]);
		}
		Arrays.sort(normalized);
		StringBuilder sb = new StringBuilder();
		for (String address : normalized) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(address);
		}
		return sb.toString();
	}
}
