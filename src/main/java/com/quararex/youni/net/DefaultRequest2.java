/*
 * Declares no members of its own, so all of its behaviour comes from ApiMessage.
 */
package com.quararex.youni.net;

public final class DefaultRequest2 extends ApiMessage {
}
