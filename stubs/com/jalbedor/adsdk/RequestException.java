/*
 * Stand-in for the ad SDK's com.jalbedor.adsdk.RequestException, which the app does not carry: a
 * failed ad or notification request.
 */
package com.jalbedor.adsdk;

/**
 * An ad or notification request that failed, or whose reply could not be read.
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
