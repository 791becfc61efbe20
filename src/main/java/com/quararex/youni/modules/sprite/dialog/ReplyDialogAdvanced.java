package com.quararex.youni.modules.sprite.dialog;

import android.content.Context;

/** The reply window made when the record way is press-and-hold (pref_record_way 0). */
public class ReplyDialogAdvanced extends ReplyDialog {

	public ReplyDialogAdvanced(Context context) {
		super(context);
	}
}
