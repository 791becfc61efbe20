/*
 * Picks a background image from a two-dimensional resource table, indexed by this item's selection
 * and the position of a linked ColorSettingItem. The image is redrawn whenever the selection is
 * saved.
 */
package com.quararex.youni.modules.settings;

import android.content.res.TypedArray;

import com.quararex.youni.R;

public final class BackgroundSettingItem extends ColorSettingPref {

	private ColorSettingItem colorSetting;

	@Override
	public final void saveValue(int position) {
		super.saveValue(position);
		refreshBackground();
	}

	protected BackgroundSettingItem() {
		super(null, null, 0, 0);
	}

	public final void refreshBackground() {
		TypedArray background = itemView.getResources().obtainTypedArray(R.array.bg_out_details);
		int colorCount = colorSetting.getColorCount();
		int colorPos = colorSetting.readValue();
		// The table is read row by row. With 4 colors, getColor() 2 and color position 1 give
		// index 2*4+1 = 9. A missing entry yields resource id 0.
		itemView.setImageBackground(background.getResourceId(colorCount * getColor() + colorPos, 0));
		background.recycle();
	}
}
