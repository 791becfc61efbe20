package com.quararex.youni.activities;

import android.content.DialogInterface;

final class BaseChatActivity$35
	implements android.content.DialogInterface.OnClickListener
{
	final BaseChatActivity activity;

	BaseChatActivity$35(BaseChatActivity chatactivity)
	{
		activity = chatactivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Only cancels the dialog; the activity is left unchanged.
		dialoginterface.cancel();
	}
}
