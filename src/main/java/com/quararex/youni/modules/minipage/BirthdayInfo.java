/*
 * Serializable name, photo and detail strings, handed on as a handler message object.
 */
package com.quararex.youni.modules.minipage;

import java.io.Serializable;

public final class BirthdayInfo implements Serializable {
	public String name;
	public String photo;
	public String detail;
}
