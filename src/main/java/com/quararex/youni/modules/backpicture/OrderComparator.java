/*
 * Sorts BackPictureInfo objects by ascending serverOrder; any other element type throws
 * ClassCastException.
 */
package com.quararex.youni.modules.backpicture;

import java.util.Comparator;

final class OrderComparator implements Comparator {	
	@Override
	public final int compare(Object obj1, Object obj2) {
		int i = ((BackPictureInfo) obj1).serverOrder;
		int j = ((BackPictureInfo) obj2).serverOrder;
		return i <= j ? i < j ? -1 : 0 : 1;
	}
}
