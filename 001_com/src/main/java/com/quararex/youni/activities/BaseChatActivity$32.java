package com.quararex.youni.activities;

import com.quararex.youni.modules.chat.ChatMessage;

final class BaseChatActivity$32 implements Runnable
{
	final BaseChatActivity activity;
	private final ChatMessage message;

	BaseChatActivity$32(BaseChatActivity chatactivity, ChatMessage chatmessage)
	{
		activity = chatactivity;
		message = chatmessage;
	}

	@Override
	public final void run()
	{
		// Adds the message to the adapter, then refreshes so the list shows it; both calls reach
		// the adapter's state.
		activity.adapter.addMessage(message);
		activity.adapter.notifyDataSetChanged();
	}
}
