/*
 * Keeps the Context given at construction in a private field.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.Context;

/**
 * 持 Context 引用的工具类
 */
public final class ContextHolder {
	private Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}
}
