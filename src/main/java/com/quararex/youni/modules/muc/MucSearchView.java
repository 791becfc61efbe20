package com.quararex.youni.modules.muc;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quararex.youni.R;
import com.quararex.youni.modules.T9InputController;
import com.quararex.youni.widget.T9Keyboard;

public class MucSearchView extends RelativeLayout implements View.OnClickListener {

    EditText searchInput;
    private View cancelButton;
    private Button confirmButton;
    private T9InputController inputController;
    private SearchConfirmListener listener;
    /**
     * Hides the cancel button when the text becomes empty, as after the cancel handler clears it,
     * and shows it again once a character is entered.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public final void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public final void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
    };

    public MucSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final T9InputController setupInput(T9Keyboard t9Keyboard,
            Activity activity, SearchConfirmListener listener) {
        this.listener = listener;

        cancelButton = findViewById(R.id.search_cancel_btn);
        cancelButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_input_box);
        // Not focusable and with TYPE_NULL input type, so touching the box doesn't raise the
        // system soft keyboard; the touch listener below opens the T9 keyboard instead.
        searchInput.setFocusable(false);
        searchInput.setInputType(InputType.TYPE_NULL);

        confirmButton = (Button) findViewById(R.id.btn_search_confirm);
        confirmButton.setOnClickListener(this);

        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    inputController.showT9Keyboard();
                }
                // Returning false lets the EditText still handle the touch itself.
                return false;
            }
        });

        inputController = new T9InputController(activity, searchInput,
                t9Keyboard);
        inputController.suppressAutoShow();
        inputController.setModeListener(new T9InputController.ModeListener() {

            @Override
            public final void onShow() {

            }

            @Override
            public final void onHide() {
                searchInput.clearFocus();
            }
        });
        return inputController;
    }

    public final String getSearchText() {
        return searchInput.getText().toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_cancel_btn:
            searchInput.setText("");
            // Focus is cleared only in soft-keyboard mode; in any other mode it is left as it was.
            if (inputController.isSoftKeyboardMode()) {
                searchInput.clearFocus();
            }
            break;
        case R.id.btn_search_confirm:
            if (listener != null) {
                listener.onConfirm();
            }
            break;
        }
    }

    public interface SearchConfirmListener {
        public void onConfirm();
    }
}
