package com.quararex.youni.modules.playimage;

/**
 * One picture of the image viewer: where it came from (the message's thread, address, date and
 * text), where it is (local path, short url), its place in the group of pictures sent together,
 * and how the gallery shows it (size and zoom).
 */
public class GalleryItem {
	/** The picture's file name or path as the message names it. */
	public String path;
	/** The text of the message carrying the picture. */
	public String body;
	public String address;
	public String shortUrl;
	public String extra;
	public long date;
	/** The thread id as text, and the thread's last date, which orders the threads. */
	public String threadId;
	public long threadDate;
	/** How many messages carried the same picture. */
	public int repeatCount;
	/** Place and count within the pictures sent at once. */
	public int groupIndex;
	public int groupSize;

	/** The local file shown, once the gallery has found or fetched it. */
	public String filePath;
	public int width;
	public int height;
	public float scale;
	public float minScale;
	public float maxScale;
}
