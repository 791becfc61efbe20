package com.quararex.youni.modules.minipage;

/**
 * One cell of the mutual friends grid. The uid of the friend's avatar is not known from the
 * friend list, so it stays -1 and the grid shows the default portrait.
 */
public class MutualFriendItem {

	private final String name;
	private final String mobile;
	private final String headUrl;
	private long uid = -1;

	public MutualFriendItem(String name, String mobile, String headUrl) {
		this.name = name;
		this.mobile = mobile;
		this.headUrl = headUrl;
	}

	public final String getName() {
		return name;
	}

	public final String getMobile() {
		return mobile;
	}

	public final long getUid() {
		return uid;
	}
}
