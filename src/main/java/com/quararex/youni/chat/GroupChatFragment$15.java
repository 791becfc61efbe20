package com.quararex.youni.chat;

import android.os.AsyncTask;

import com.quararex.youni.modules.contact3.MessageObject;

// 获取草稿
final class GroupChatFragment$15 extends AsyncTask<Object, Object, Object> {
	private final GroupChatFragment fragment;

	GroupChatFragment$15(GroupChatFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		// The draft is looked up by thread id first, then by address for a draft saved before the
		// thread existed.
		MessageObject draft = fragment.messageSender.getDraftByThread(String.valueOf(fragment.threadId));
		if (null == draft) {
			draft = fragment.messageSender.getDraftByThread(fragment.address + "");
		}
		return draft;
	}

	@Override
	protected final void onPostExecute(Object result) {
		MessageObject draft = (MessageObject) result;
		if (draft != null && draft.getBody() != null) {
			if(fragment.composer == null){
				return;
			}
			// The draft text is only filled in when the composer is empty, so text already typed
			// is kept.
			if (fragment.composer.getInputText() == null || fragment.composer.getInputText().length() == 0) {
				fragment.composer.setInputText(draft.getBody());
				fragment.composer.setDraftId(draft.getMessageId());
			}
			fragment.pendingText = draft.getBody();
			// The draft's message id is taken so a later save or send reuses that draft row.
			fragment.messageObject.setMessageId(draft.getMessageId());
		}
	}
}
