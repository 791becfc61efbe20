/*
 * Unchecked exception for bad arguments, whose message the superclass constructor writes to the
 * error log.
 */
package com.quararex.sdw.woa.exception;

public final class WOAArgumentException extends WOAException {
	
	private static final long serialVersionUID = 1220106330751517128L;

	String message;
	
	public WOAArgumentException(String message){
		super(message);
		this.message = message;
	}

}
