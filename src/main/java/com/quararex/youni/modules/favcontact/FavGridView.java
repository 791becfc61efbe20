package com.quararex.youni.modules.favcontact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that always reports the height of all its rows, for use inside a scrolling container.
 */
public class FavGridView extends GridView {

	public FavGridView(Context context) {
		super(context);
	}

	public FavGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let the grid grow to its full height so it can sit inside a scrolling parent
		int productExpandSpec = MeasureSpec.makeMeasureSpec(99999, MeasureSpec.AT_MOST);
		// The 99999 AT_MOST spec lets GridView measure every row instead of clipping to the
		// parent's height, so the grid never scrolls by itself.
		super.onMeasure(widthMeasureSpec, productExpandSpec);
	}

}
