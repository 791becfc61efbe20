package com.quararex.youni.chat;

import android.widget.Toast;

import com.quararex.youni.R;

// sdcard未就绪时，提示用户
final class GroupChatFragment$28 implements Runnable
{
	private final GroupChatFragment fragment;

	GroupChatFragment$28(GroupChatFragment fragment)
	{
		super();
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
		// Posted to the UI thread because a toast must be shown from a looper thread.
		Toast.makeText(fragment.getActivity(), R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
	}
}
