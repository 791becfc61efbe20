/*
 * A color picker that stores the selected position directly and shows the matching entry of its
 * array as the item's text. When a BackgroundSettingItem is linked, that item redraws after each
 * save.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.quararex.youni.R;

public final class ColorSettingItem extends ColorSettingPref {

	private BackgroundSettingItem colorSetting;

	public ColorSettingItem(SettingsItemView itemView) {
		super(itemView, "color_name", R.string.settings_message_color, R.array.color_details);
		applyLabel(getColor());
	}

	@Override
	public final void saveValue(int position) {
		// The position is stored first because the linked background item reads it back through
		// readValue.
		super.saveValue(position);
		applyLabel(position);
		if (colorSetting !=  null)
			colorSetting.refreshBackground();
	}

	/**
	 * The count is the row width that BackgroundSettingItem uses to index its image table.
	 */
	public final int getColorCount() {
		int colorCount;
		Context context = itemView.getContext();
		Resources r = context.getResources();
		TypedArray color = r.obtainTypedArray(colorsRes);
		colorCount = color.length();
		color.recycle();
		return colorCount;
	}

	/**
	 * The TypedArray is recycled after reading, as Android requires for obtained arrays.
	 */
	private void applyLabel(int position) {
		Context context = itemView.getContext();
		Resources r = context.getResources();
		TypedArray color = r.obtainTypedArray(colorsRes);
		itemView.setContentText(color.getString(position));
		itemView.setDefaultTextColor();
		itemView.showArrow(true);
		color.recycle();
	}
}
