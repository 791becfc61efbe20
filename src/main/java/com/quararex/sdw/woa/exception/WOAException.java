package com.quararex.sdw.woa.exception;

import com.quararex.sdw.woa.util.Logger;

/**
 * Unchecked base for the package's exceptions, so callers need not declare or catch them.
 */
public class WOAException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private String tag = "WOAException";
	
	private String message;
	
	public WOAException(String message) {
		super(message);
		this.message = message;
		Logger.errorLog(tag, message);
	}

	@Override
	public String getMessage() {
		// The superclass holds the same text as the field, so it is returned once.
		String message = super.getMessage();
		// The error log entry is written once, when the exception is constructed.
		return message;
	}
	
}
