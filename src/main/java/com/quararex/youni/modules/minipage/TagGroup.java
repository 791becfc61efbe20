/*
 * Titled group of TagEntry items; equals uses the compared group's title when that is non-null and
 * otherwise compares ids, which start at -1.
 */
package com.quararex.youni.modules.minipage;

import java.util.ArrayList;

public final class TagGroup {
	public int id = -1;
	public String title;
	public String label;
	public ArrayList<TagEntry> entries = new ArrayList<TagEntry>();

	@Override
	public final boolean equals(final Object o) {
		if (o instanceof TagGroup) {
			final TagGroup other = (TagGroup)o;
			if (other.title != null)
				return other.title.equals(title);
			else
				return other.id == id;
		}
		return false;
	}
}
