package com.quararex.sdw.woa.recommend.common;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Button text colours of the recommendation screens, and the lists loaded in this process keyed
 * by the app id they were asked for.
 */
public final class RecommendColors {
	public static int activeTextColor = Color.WHITE;
	public static int inactiveTextColor = Color.GRAY;

	public static final Map recommendCache = new HashMap();

	public static void init(Context context) {
		activeTextColor = context.getResources().getColor(android.R.color.white);
		inactiveTextColor = context.getResources().getColor(android.R.color.darker_gray);
	}
}
