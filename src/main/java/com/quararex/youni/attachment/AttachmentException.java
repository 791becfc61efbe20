/*
 * Checked exception that carries only a message text.
 */
package com.quararex.youni.attachment;

public final class AttachmentException extends Exception {

	public AttachmentException(final String error) {
		super(error);
	}
}
