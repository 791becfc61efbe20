/*
 * Orders TopBackgroundItem objects ascending by serverOrder; any other argument type fails the
 * cast with ClassCastException.
 */
package com.quararex.youni.modules.topbackground;

import java.util.Comparator;

final class OrderComparator implements Comparator {
		
	@Override
	public final int compare(Object obj1, Object obj2) {
		TopBackgroundItem item1 = (TopBackgroundItem)obj1;
		TopBackgroundItem item2 = (TopBackgroundItem)obj2;
		int order = item1.serverOrder;
		int order0 = item2.serverOrder;
		return (order > order0 ? 1 : (order < order0 ? -1 : 0));
	}
}
