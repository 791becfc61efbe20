package com.quararex.youni.net;

/**
 * Adds nothing to ApiMessage, so every behaviour comes from the base class.
 */
public class DefaultRequest extends ApiMessage {
	
}
