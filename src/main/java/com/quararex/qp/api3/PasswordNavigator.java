/*
 * Opens the set-password screen, passing a fixed title in the "title" extra; no new-task flag is
 * set, so the context should be an Activity.
 */
package com.quararex.qp.api3;

import android.content.Context;
import android.content.Intent;

import com.quararex.qp.v2.activities.QpSetPasswordActivity;

public final class PasswordNavigator {

	public static void openSetPassword(Context context) {
		Intent i = new Intent();
		final String setPasswordTitle = "设置钱包密码";
		i.putExtra("title", setPasswordTitle);
		i.setClass(context, QpSetPasswordActivity.class);
		context.startActivity(i);
	}
}
