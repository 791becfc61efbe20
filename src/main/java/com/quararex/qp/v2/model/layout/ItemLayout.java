/*
 * Pairs a view with the LinearLayout params used to add it; both are fixed at construction, and
 * the params may be null, as createHintView passes.
 */
package com.quararex.qp.v2.model.layout;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 页面元素
 */
public final class ItemLayout {

	/** 页面控件*/
	private final View view;

	/** 页面布局*/
	private final LinearLayout.LayoutParams layoutParams;

	public ItemLayout(View view, LinearLayout.LayoutParams layoutParams) {
		this.view = view;
		this.layoutParams = layoutParams;
	}

	public View getView() {
		return view;
	}

	public LinearLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}
}
