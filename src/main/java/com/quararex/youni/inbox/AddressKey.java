package com.quararex.youni.inbox;

import com.quararex.youni.utils.ViewUtils;

/**
 * The key of a one-recipient conversation: the normalized address, so both forms of one number
 * give one key.
 */
public final class AddressKey extends ConversationKey {
	public AddressKey(String address) {
		super(ViewUtils.normalizeAddress(address));
	}
}
