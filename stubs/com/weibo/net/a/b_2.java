// Stand-in for the Weibo web share library's share content (com.weibo.net.a.b_2): the text, an
// image file, the shared feed, its link's validity and the share target, as the app builds them.
package com.weibo.net.a;

public class b_2 {
	final String text;
	final String imagePath;
	final Object feed;
	final String validityTime;
	final int shareTarget;

	public b_2(String text, String imagePath, Object feed, String validityTime, int shareTarget) {
		this.text = text;
		this.imagePath = imagePath;
		this.feed = feed;
		this.validityTime = validityTime;
		this.shareTarget = shareTarget;
	}
}
