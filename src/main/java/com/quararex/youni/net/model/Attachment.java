package com.quararex.youni.net.model;

/**
 * Plain holder with public fields; every field may be null.
 */
public final class Attachment {
	public String type;
	public String url;
	public String thumbnail;
	/** The thumbnail's file name in the feed thumbnail cache, once the feed list has one. */
	public String fileName;
}
