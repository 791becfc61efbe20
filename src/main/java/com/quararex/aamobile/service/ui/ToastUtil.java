package com.quararex.aamobile.service.ui;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
