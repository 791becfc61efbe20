/*
 * Search bar for the contacts list that pairs an EditText with a T9 keyboard controller and
 * reports search lifecycle events to a SearchListener. setup wires the cancel button, the input
 * and the controller. It must run before the other methods, which use the controller and the
 * listener directly. Text changes are forwarded as queries and toggle the cancel button, and the
 * searching flag follows focus, cancel and stop.
 */
package com.quararex.youni.modules.contacts;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quararex.youni.R;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.SingleLineFilter;
import com.quararex.youni.widget.T9Keyboard;

public class ContactsListSearchView extends RelativeLayout implements View.OnClickListener {
	
    public interface SearchListener {
        public void onSearchFocused();
        public void onQueryChanged(String query);
        public void onSearchCancelled();
        public void onSearchNormal();
        public void onSearchEnded();
    }
    
	private boolean searching = false;
	private View cancelButton;
	EditText searchInput;
    SearchListener listener;
	private T9InputController t9Helper;
	
	public ContactsListSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public final T9InputController setup(T9Keyboard keyboard, Activity context, SearchListener listener) {
    	cancelButton = findViewById(R.id.search_cancel_btn);
    	cancelButton.setOnClickListener(this);
        
        searchInput = (EditText) findViewById(R.id.search_input_et);
        searchInput.setFilters(new InputFilter[] {new SingleLineFilter()});
        searchInput.addTextChangedListener(textWatcher);
        
          // Lifting a finger on the input opens the T9 keyboard; returning false lets the EditText
          // still handle the touch itself.
          searchInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					t9Helper.showT9Keyboard();
					if (ContactsListSearchView.this.listener != null) {
						ContactsListSearchView.this.listener.onSearchFocused();
						searching = true;
					}
				}
				return false;
			}
          });
          
        t9Helper = new T9InputController(context, searchInput, keyboard);
        t9Helper.setModeListener(new T9InputController.ModeListener() {
			@Override
			public void onShow() {
				if (ContactsListSearchView.this.listener != null) {
					ContactsListSearchView.this.listener.onSearchNormal();
					EventLogger.onEvent(getContext().getApplicationContext(),
							"contact_normal_search", null);
				}
			}
			@Override
			public void onHide() {
				if (ContactsListSearchView.this.listener != null) {
					ContactsListSearchView.this.listener.onSearchEnded();
				}
				searchInput.clearFocus();
			}
        });
        
        
    	// Until this assignment the callbacks above see a null listener and skip notifying.
    	this.listener = listener;
    	return t9Helper;
    }
    
    private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Every edit, including the clear done by clearInput, is reported as the new query;
			// the cancel button is visible exactly while the text is non-empty.
			if (listener != null) {
				listener.onQueryChanged(s.toString());
			}
	    	if (s.length() == 0) {
	    		cancelButton.setVisibility(View.GONE);
	    	} else {
	    		cancelButton.setVisibility(View.VISIBLE);
	    	}
		}
    };
	
	@Override
	public void onClick(View v) {
		// Only the cancel button clears the text, but any click routed here ends the search and
		// notifies the listener.
		if (v.getId() == R.id.search_cancel_btn) {
			clearInput();
		}
		listener.onSearchCancelled();
		searching = false;
	}
	
	/**
	 * Requires setup to have run, since t9Helper and listener are used without null checks.
	 */
	public final void startSearch() {
		t9Helper.onResume();
		listener.onSearchFocused();
		searching = true;
	}
	
	public final void clearInput() {
		searchInput.setText("");
		// Focus is dropped only in soft-keyboard mode; in the other mode the input keeps its
		// focus.
		if (t9Helper.isSoftKeyboardMode()) {
			searchInput.clearFocus();
		}
	}
	
	public final void stopSearch() {
		searching = false;
		listener.onSearchCancelled();
	}

	/**
	 * True exactly while the input holds text, because the text watcher sets the button's
	 * visibility.
	 */
	public final boolean isCancelShown() {
		return cancelButton.getVisibility() == View.VISIBLE;
	}

	public final boolean isSearching() {
		return searching;
	}

}
