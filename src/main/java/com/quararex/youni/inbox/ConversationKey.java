package com.quararex.youni.inbox;

/**
 * Names a conversation by its recipients, so that the same conversation kept in two stores maps to
 * one key. Keys are equal when their texts are.
 */
public abstract class ConversationKey {
	protected final String key;

	protected ConversationKey(String key) {
		this.key = key;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof ConversationKey && key.equals(((ConversationKey) o).key);
	}

	@Override
	public final int hashCode() {
		return key.hashCode();
	}

	@Override
	public final String toString() {
		return key;
	}
}
