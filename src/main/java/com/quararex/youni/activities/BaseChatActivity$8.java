package com.quararex.youni.activities;

import android.widget.Toast;

import com.quararex.youni.R;

final class BaseChatActivity$8
	implements Runnable
{
	final BaseChatActivity activity;

	BaseChatActivity$8(BaseChatActivity chatactivity)
	{
		activity = chatactivity;
	}

	@Override
	public final void run()
	{
		// Shows a short toast, as the duration argument is 0.
		Toast.makeText(activity, R.string.sdcard_not_working, 0).show();
	}
}
