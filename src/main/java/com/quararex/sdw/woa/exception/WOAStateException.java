/*
 * Unchecked exception for an invalid state, whose message the superclass constructor logs as an
 * error.
 */
package com.quararex.sdw.woa.exception;

public final class WOAStateException extends WOAException {

	private static final long serialVersionUID = 1220106330751517128L;

	String message;

	public WOAStateException(String message) {
		super(message);
		this.message = message;
	}

}
