/*
 * Tag item that pairs a key with a display label. The key is normalized as a phone number against
 * the user's own number when the item is built, and a null label becomes an empty string. Equality
 * compares keys only and is false when the other key is null.
 */
package com.quararex.youni.modules.minipage;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.utils.AccountUtils;

public final class TagEntry {
	/**
	 * 原来的关键字，如果需要在界面上直接显示需要用label
	 */
	private String key;
	private String label = "";

	public TagEntry(final String key, final String label) {
		this.key = PhoneNumberNormalizer.normalize(key, AccountUtils.getSelfPhoneNumber());
		if (null != label) {
			this.label = label;
		}
	}

	/**
	 * 规范化后的关键字
	 */
	public final String getKey() {
		return key;
	}

	/**
	 * 展示用文本
	 */
	public final String getLabel() {
		return label;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (o instanceof TagEntry) {
			final TagEntry other = (TagEntry)o;
			if (other.key != null)
				return other.key.equals(key);
		}
		return false;
	}
}
