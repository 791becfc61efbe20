/*
 * Return code and message carried inside a pay reply.
 */
package com.quararex.qp.api.sdk;

public class PayResult {
	public String returnCode;
	public String returnMessage;
}
