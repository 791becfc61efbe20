// Stand-in for the Weibo web share library's entry (com.weibo.net.a.c). The Weibo sign-in and web
// share service is not rebuilt: the content goes to the phone's own share chooser (ACTION_SEND with
// the text and, when there is one, the image file).
package com.weibo.net.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class c {

	private static Intent sendIntent(String text, String imagePath) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_TEXT, text);
		if (!TextUtils.isEmpty(imagePath)) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
		}
		return Intent.createChooser(send, null);
	}

	/** Shares the content at once. */
	public static void a(Activity activity, b_2 content) {
		activity.startActivity(sendIntent(content.text, content.imagePath));
	}

	/** A dialog showing the text that shares it on confirmation. */
	public static Dialog a(final Context context, final String text, final String imagePath) {
		return new AlertDialog.Builder(context).setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(sendIntent(text, imagePath));
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
