package com.quararex.youni.modules;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.quararex.youni.widget.T9Keyboard;

/**
 * The search box of a contact picker with its keyboard: the T9 keyboard or the soft keyboard, as
 * the user chose (T9InputController). A keyboard coming up starts a search and going down ends
 * it; the options menu switches between the keyboards.
 */
public final class SearchController {

    public interface SearchStateListener {
        void onSearchStarted();

        void onSearchEnded();
    }

    private final T9InputController input;
    private final T9Keyboard keyboard;
    private SearchStateListener listener;

    public SearchController(Activity activity, EditText editText, T9Keyboard keyboard) {
        this.keyboard = keyboard;
        input = new T9InputController(activity, editText, keyboard);
        input.setModeListener(new T9InputController.ModeListener() {
            @Override
            public void onShow() {
                if (listener != null)
                    listener.onSearchStarted();
            }

            @Override
            public void onHide() {
                if (listener != null)
                    listener.onSearchEnded();
            }
        });
    }

    public void setSearchStateListener(SearchStateListener listener) {
        this.listener = listener;
    }

    /** Neither keyboard is up. */
    public boolean isKeyboardHidden() {
        return input.isSoftKeyboardMode();
    }

    /** A tap on the search box brings up the T9 keyboard; the soft keyboard comes by itself. */
    public void onInputTouched() {
        input.showT9Keyboard();
    }

    public void hideKeyboard() {
        input.resetInput();
    }

    public void showKeyboard() {
        input.onResume();
    }

    public void pause() {
        keyboard.releaseTones();
    }

    public void resume() {
        keyboard.initTones();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return input.onCreateMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return input.onMenuItemSelected(item);
    }

    /** Back closes an open T9 keyboard first. */
    public boolean handleBackKey() {
        return input.dismissT9IfVisible();
    }

    public void onSoftKeyboardChanged(boolean shown) {
        input.onFocusChanged(shown);
    }
}
