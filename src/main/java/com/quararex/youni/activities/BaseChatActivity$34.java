package com.quararex.youni.activities;

import android.content.DialogInterface;

final class BaseChatActivity$34
	implements android.content.DialogInterface.OnClickListener
{
	final BaseChatActivity activity;

	BaseChatActivity$34(BaseChatActivity chatactivity)
	{
		activity = chatactivity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Runs the activity's action with no argument when the dialog button is pressed.
		activity.performAction();
	}
}
