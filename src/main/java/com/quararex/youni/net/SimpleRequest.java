package com.quararex.youni.net;

/**
 * Adds nothing to ApiMessage.
 */
public class SimpleRequest extends ApiMessage {
	
}
