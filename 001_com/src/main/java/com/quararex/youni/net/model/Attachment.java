package com.quararex.youni.net.model;

/**
 * Plain holder with public fields; every field may be null.
 */
public final class Attachment {
	public String type;
	public String url;
	public String thumbnail;
}
