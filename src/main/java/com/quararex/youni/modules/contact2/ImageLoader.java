package com.quararex.youni.modules.contact2;

/**
 * Marks a conversation list adapter whose rows load their portraits and counts in the background.
 */
public interface ImageLoader {
}
