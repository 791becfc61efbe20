/*
 * Serializable notice that pairs a WineComment with its type code, a name and an sdid.
 */
package com.quararex.youni.wine.model;

import java.io.Serializable;

public final class WineCommentNotice implements Serializable {
	
	private static final long serialVersionUID = 7829485634558151107L;
	public int type;
	public String name;
	public String sdid;
	public WineComment comment;
}
