/*
 * Checked exception for group chat failures, optionally wrapping the underlying cause.
 */
package com.quararex.youni.exception;

public final class GroupChatException extends Exception {
    public GroupChatException() {
    }

    public GroupChatException(Throwable throwable) {
        super(throwable);
    }

}
