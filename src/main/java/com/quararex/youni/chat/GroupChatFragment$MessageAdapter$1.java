package com.quararex.youni.chat;

import android.database.Cursor;

final class GroupChatFragment$MessageAdapter$1 implements Runnable
{
	final GroupChatFragment.MessageAdapter adapter;
	private final Cursor cursor;
	private final int position;
	GroupChatFragment$MessageAdapter$1(GroupChatFragment.MessageAdapter adapter,
			Cursor cursor, int position)
	{
		super();
		this.adapter = adapter;
		this.cursor = cursor;
		this.position = position;
	}

	@Override
	public final void run()
	{
		// The list may already be gone when this runs after a late load.
		if(adapter.fragment.messageList != null) {
			adapter.fragment.messageList.changeCursor(cursor);
		}
		if(adapter.fragment.pendingScroll){
			if(cursor != null){
				int _position = position;
				// -1 means scroll to the end; with an empty cursor the count less one is -1 and no
				// scroll happens.
				if(_position == -1){
					_position = cursor.getCount() - 1;				// 设置列表显示尾部最后一条消息
				}
				if(_position >= 0){
					adapter.fragment.listView.setSelectionFromTop(_position, 0);
				}
			}
		}
		// Cleared in every case so only the load that asked for it scrolls.
		adapter.fragment.pendingScroll = false;
	}
}
