package com.quararex.youni.activities;

import com.quararex.youni.modules.contact3.MessageObject;

final class BaseChatActivity$32 implements Runnable
{
	final BaseChatActivity activity;
	private final MessageObject message;

	BaseChatActivity$32(BaseChatActivity chatactivity, MessageObject chatmessage)
	{
		activity = chatactivity;
		message = chatmessage;
	}

	@Override
	public final void run()
	{
		// Adds the message to the adapter, then refreshes so the list shows it; both calls reach
		// the adapter's state.
		activity.adapter.addItem(message);
		activity.adapter.notifyDataSetChanged();
	}
}
