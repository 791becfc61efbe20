/*
 * Cuts an edited text down to maxLength characters and shows a word-limit toast at most once every
 * three seconds. After each change it can report whether the text is empty. That report is made
 * only by watchers built with the three-argument constructor that have been given an
 * EmptyStateListener. After that, the text is passed to the TextEditListener if one is set.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.quararex.youni.R;

public final class MaxLengthTextWatcher implements TextWatcher {

	private Context context;
	private int maxLength;
	/**
	 * Starts at 0, so the first overflow always shows a toast.
	 */
	private long lastToastTime;
	private boolean checkEmpty;
	private EmptyStateListener emptyStateListener;
	private TextEditListener textEditListener;

	public MaxLengthTextWatcher(Context c, int maxLength) {
		this.context = c;
		this.maxLength = maxLength;
	}
	
	public MaxLengthTextWatcher(Context c, int maxLength,boolean checkEmpty) {
		this.context = c;
		this.maxLength = maxLength;
		this.checkEmpty=true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > maxLength) {
			// Deleting from the Editable inside afterTextChanged calls this method again with the
			// shortened text, so the listeners below can be notified twice for one overflowing
			// edit. With maxLength 10 and 13 characters pasted, characters 10 to 12 are removed
			// and the nested call sees 10.
			s.delete(maxLength, s.length());
			if (System.currentTimeMillis() - lastToastTime > 3000) {
				Toast.makeText(context, context.getString(R.string.minipage_add_group_word_limit, maxLength), Toast.LENGTH_SHORT).show();
				lastToastTime = System.currentTimeMillis();
			}
		}
		if (checkEmpty && emptyStateListener != null) {
			// Passes true when the text is empty.
			emptyStateListener.onEmptyChanged(s.length() > 0 ? false : true);
		}
		
		if (textEditListener != null) {
			textEditListener.onTextEdited(s);
		}
	}
	
	public void setEmptyStateListener(EmptyStateListener emptyStateListener) {
		this.emptyStateListener = emptyStateListener;
	}
	
	public void setTextEditListener(TextEditListener textEditListener) {
		this.textEditListener = textEditListener;
	}
	
	public static interface EmptyStateListener {
		public void onEmptyChanged(boolean empty);
	}
	
	public static interface TextEditListener {
		public void onTextEdited(Editable s);
	}

}
