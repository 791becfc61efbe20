package com.quararex.youni.activities;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveChatActivity;

final class BaseChatActivity$6
	implements android.view.View.OnClickListener
{
	final BaseChatActivity activity;

	BaseChatActivity$6(BaseChatActivity chatactivity)
	{
		activity = chatactivity;
	}

	@Override
	public final void onClick(View view)
	{
		// These two calls run before the archive screen is started, with their results unused.
		AppContext.getInstance();
		ArHelper.checkArchiveStorage();
		Intent intent = new Intent(activity, ArchiveChatActivity.class);
		// Passes the primary or secondary number under the "number" extra, as the chat info
		// chooses.
		if(activity.chatInfo.usePrimaryNumber())
			intent.putExtra("number", activity.chatInfo.getPrimaryNumber());
		else
			intent.putExtra("number", activity.chatInfo.getSecondaryNumber());
		activity.startActivity(intent);
	}
}
