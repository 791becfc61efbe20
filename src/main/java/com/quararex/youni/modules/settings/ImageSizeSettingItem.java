/*
 * An image-size picker that maps list positions to stored values through SIZE_VALUES in reverse
 * order, so position 0 stores 2 and position 2 stores 0. It shows the label for the current
 * position.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.quararex.youni.R;

public final class ImageSizeSettingItem extends ColorSettingPref {

	private static final int[] SIZE_VALUES = {
	    2,
	    1,
	    0
	};

	@Override
	public final int getColor() {
		int value = readValue();
		for (int i = 0; i < SIZE_VALUES.length; i++) {
			if (SIZE_VALUES[i] == value) {
				return i;
			}
		}
		// A stored value outside SIZE_VALUES falls back to position 1.
		return 1;
	}

	@Override
	public final void saveValue(int position) {
		// There is no range check: a position outside 0 to 2 throws ArrayIndexOutOfBoundsException
		// before anything is stored.
		super.saveValue(SIZE_VALUES[position]);
		applyLabel(position);
	}

	public ImageSizeSettingItem(SettingsItemView itemView) {
		// The default of 2 maps to position 0.
		super(itemView, "image_size_name", R.string.settings_message_imagesize, R.array.image_size_details, 2);
		applyLabel(getColor());
	}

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
