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

import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.R;
import com.quararex.youni.utils.SingleLineFilter;
import com.quararex.youni.widget.T9Keyboard;

/**
 * Search bar of the room member picker: its text filters the contact list, and the keyboard it
 * drives hides the picker's bottom bar while it is up.
 */
public class SearchView extends RelativeLayout implements View.OnClickListener {

    public interface SearchListener {
        public void onKeyboardShown();
        public void onKeyboardHidden();
        public void hideBottomLayout();
        public void showBottomLayout();
        public void filterRecipients(String filter);
    }

    private View cancelButton;
    private EditText searchInput;
    private SearchListener listener;
    private T9InputController t9Helper;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final T9InputController bindKeyboard(T9Keyboard keyboard, Activity activity, SearchListener listener) {
        this.listener = listener;
        cancelButton = findViewById(R.id.search_cancel_btn);
        cancelButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_input_et);
        searchInput.setFilters(new InputFilter[] {new SingleLineFilter()});
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SearchView.this.listener.filterRecipients(s.toString());
                cancelButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        searchInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    t9Helper.showT9Keyboard();
                }
                return false;
            }
        });
        t9Helper = new T9InputController(activity, searchInput, keyboard);
        t9Helper.setModeListener(new T9InputController.ModeListener() {
            @Override
            public void onShow() {
                SearchView.this.listener.onKeyboardShown();
                SearchView.this.listener.hideBottomLayout();
            }

            @Override
            public void onHide() {
                SearchView.this.listener.onKeyboardHidden();
                SearchView.this.listener.showBottomLayout();
            }
        });
        return t9Helper;
    }

    @Override
    public void onClick(View v) {
        searchInput.setText("");
        if (t9Helper.isSoftKeyboardMode()) {
            searchInput.clearFocus();
        }
    }
}
