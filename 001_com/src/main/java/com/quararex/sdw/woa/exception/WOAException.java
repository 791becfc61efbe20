/*
 * Unchecked base exception; each getMessage call joins super.getMessage() and the stored message
 * with a colon, so "bad" gives "bad:bad", and logs that text as an error.
 */
package com.quararex.sdw.woa.exception;

import com.quararex.sdw.woa.util.Logger;

public class WOAException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private String tag = "WOAException";
	
	private String message;
	
	public WOAException(String message) {
		super(message);
		this.message = message;
	}

	@Override
	public String getMessage() {
		String message = super.getMessage() +
					":" + this.message;
		Logger.errorLog(tag, message);
		return message;
	}
	
}
