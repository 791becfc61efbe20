// Stand-in for the messaging library's friend cache (com.sd.android.mms.cache.FriendsCache): the
// latest profile the server sent for each friend's phone number, kept in memory.
package com.sd.android.mms.cache;

import java.util.HashMap;

public final class FriendsCache {

	/** One friend's profile as last received. */
	public static final class FriendInfo {
		public final String nickname;
		public final String signature;
		public final int rank;
		public final String sdid;

		FriendInfo(String nickname, String signature, int rank, String sdid) {
			this.nickname = nickname;
			this.signature = signature;
			this.rank = rank;
			this.sdid = sdid;
		}
	}

	private static final HashMap<String, FriendInfo> friends = new HashMap<String, FriendInfo>();

	private FriendsCache() {
	}

	public static void updateFriendInfo(String phone, String nickname, String signature, int rank, String sdid) {
		synchronized (friends) {
			friends.put(phone, new FriendInfo(nickname, signature, rank, sdid));
		}
	}

}
