/*
 * Record whose equality uses the compared record's name when that name is non-null and otherwise
 * compares ids, which start at -1.
 */
package com.quararex.youni.modules.minipage;

// 个人主页的人名记录类型
public final class ProfileRecord {
	public String name;

	public String title;
	public String summary;
	public String icon;

	public int kind;

	public int id = -1;

	@Override
	public final boolean equals(final Object o) {
		if (o instanceof ProfileRecord) {
			final ProfileRecord other = (ProfileRecord) o;
			if (other.name != null)
				return other.name.equals(name);
			else
				return other.id == id;
		}
		return false;
	}
}
