/*
 * Declares a final class in the chat package with no members.
 */
package com.quararex.youni.modules.chat;

public final class ContactPhotoHelper {
}
