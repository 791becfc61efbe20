package com.quararex.youni.modules.sprite.dialog;

import android.content.Context;

/** The reply window made when the record way is a click (pref_record_way other than 0). */
public class ReplyDialogSimple extends ReplyDialog {

	public ReplyDialogSimple(Context context) {
		super(context);
	}
}
