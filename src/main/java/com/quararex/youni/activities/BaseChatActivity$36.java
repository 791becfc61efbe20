package com.quararex.youni.activities;

import android.content.DialogInterface;

final class BaseChatActivity$36
	implements android.content.DialogInterface.OnClickListener
{
	final BaseChatActivity activity;
	private final String text;

	BaseChatActivity$36(BaseChatActivity chatactivity, String s)
	{
		activity = chatactivity;
		text = s;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Passes the string captured when this listener was built to the activity's action.
		activity.performAction(text);
	}
}
