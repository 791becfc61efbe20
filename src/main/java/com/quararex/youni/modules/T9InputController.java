/*
 * Switches an EditText between the system soft keyboard and a T9Keyboard view and feeds the T9
 * keys into the text. The mode field tracks four states, and setMode applies focus changes and
 * ModeListener callbacks for each one. showT9Keyboard hides the soft input and posts a handler
 * message that makes the T9 view visible, while hideT9Keyboard and restoreNormalKeyboard hide it
 * again. Menu items and onKey drive switching and editing. When built without an EditText,
 * setEditText must be called before any method that touches the text field.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quararex.youni.R;
import com.quararex.youni.activities.T9InfoActivity;
import com.quararex.youni.modules.newchat.RecipientsEditor;
import com.quararex.youni.utils.T9TipHelper;
import com.quararex.youni.widget.T9Keyboard;

public final class T9InputController implements T9Keyboard.KeyListener {
    // 1、2：系统键盘（2为弹出）；3、4：九宫格键盘（4为弹出）
    public int mode = 3;

    private Activity activity;
    private T9Keyboard keyboard;
    private ModeListener modeListener;
    private EditText editText;

    /**
     * 0 by default; suppressAutoShow sets it to 1, which skips the T9 tip and lifts the mode check
     * in showT9Keyboard.
     */
    private int suppressed = 0;
    
    public interface SwitchListener {
        void onSwitchToT9();
        void onSwitchToNormal();
    }

    public interface ClearListener {
        void onClear();
    }
    
    private ClearListener clearListener;

    private SwitchListener switchListener;

    /**
     * Registers itself as the keyboard's key listener, then picks the starting mode from the saved
     * keyboard preference.
     */
    public T9InputController(Activity activity, EditText editText, T9Keyboard keyboard) {
        this.activity = activity;
        this.keyboard = keyboard;
        keyboard.setKeyListener(this);
        
        setEditText(editText);
    }
    
    /**
     * This form leaves editText null, so setEditText must run before onKey, setMode, onResume or
     * the soft-keyboard methods.
     */
    public T9InputController(Activity activity, T9Keyboard keyboard) {
        this.activity = activity;
        this.keyboard = keyboard;
        keyboard.setKeyListener(this);
    }
    
    public void setEditText(EditText editText) {
        this.editText = editText;
        // Preference value 1 selects the system keyboard (mode 1); any other value uses TYPE_NULL
        // so no soft input opens, and starts in mode 3.
        if (T9TipHelper.getKeyboardMode() == 1) {
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            mode = 1;
        } else {
            this.editText.setInputType(InputType.TYPE_NULL);
            mode = 3;
        }
    }
    
    public void suppressAutoShow() {
        suppressed = 1;
    }

    public void showT9Keyboard() {
        // When not suppressed, only mode 3 goes on; e.g. in mode 1 the call returns at once, while
        // after suppressAutoShow it goes on in any mode.
        if (suppressed != 1 && mode != 3) {
            return;
        }
        
        if (suppressed == 0) {
            T9TipHelper.showT9Tip(activity, new T9TipHelper.T9TipListener() {
        
                @Override
                public void onSwitchSelected() {
                    restoreNormalKeyboard();
                }
            
            });
        }
        
        Activity activity = this.activity;
        // hide soft keyboard
        View view = activity.getWindow().peekDecorView();
        // The soft input is hidden only when the decor view is attached to a window.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Showing the T9 view is posted to the handler instead of done inline, so it runs after
        // the call returns.
        handler.sendEmptyMessage(1);
    }

    /**
     * The handler uses the looper of the thread that built the controller; message 1 only shows
     * the keyboard, and message 2 also records the switch through T9TipHelper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                keyboard.setVisibility(View.VISIBLE);
                setMode(4);
                break;
            case 2:
                keyboard.setVisibility(View.VISIBLE);
                setMode(4);
                T9TipHelper.switchToT9(activity);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Returns true only when the T9 view was shown (mode 4) and has been hidden.
     */
    public boolean hideT9Keyboard() {
        boolean handled = false;
        if (mode == 4) {
            keyboard.setVisibility(View.GONE);
            setMode(3);
            handled = true;
        }
        return handled;
    }
    
    private void setMode(int m) {
        // Modes 1 and 3 are the hidden states and clear focus from an empty field; modes 2 and 4
        // are the shown states and request focus; other values are ignored.
        switch (m) {
        case 1:
        case 3:
            mode = m;
            if (editText.getText().length() == 0) {
                editText.clearFocus();
            }
            if (modeListener != null) {
                modeListener.onHide();
            }
            break;
        case 2:
        case 4:
            mode = m;
            ensureFocus();
            if (modeListener != null) {
                modeListener.onShow();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * The input type changes in every case, but the T9 view is hidden and the soft keyboard shown
     * only when starting from mode 4.
     */
    private void restoreNormalKeyboard() {
        if (switchListener != null) {
            switchListener.onSwitchToNormal();
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
        if (mode == 4) {
            keyboard.setVisibility(View.GONE);
            setMode(1);
            ensureFocus();
            showSoftKeyboard();
            T9TipHelper.switchToNormalKeyboard(activity);
        }
    }
    
    public void showSoftKeyboard() {
        Activity activity = this.activity;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    
    public void hideSoftKeyboard() {
        Activity activity = this.activity;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public boolean onCreateMenu(Menu menu) {
        boolean rc = false;
        menu.clear();
        // Mode 2 offers items 10 and 11, mode 4 offers 22 and 11, and modes 1 and 3 leave the menu
        // empty and return false.
        if (mode == 2) {
            // 转换为九宫格
            MenuItem item = menu.add(0, 10, 1,
                    R.string.switch_to_T9_keyboard);
            item.setIcon(R.drawable.icon_t9_keyboard);
            // 九宫格说明
            item = menu.add(0, 11, 2,
                    R.string.t9_info);
            item.setIcon(R.drawable.icon_t9_info);
            rc = true;
        } else if (mode == 4) {
            // 返回普通键盘
            MenuItem item = menu.add(0, 22, 3,
                    R.string.switch_to_normal_keyboard);
            item.setIcon(R.drawable.icon_normal_keyboard);
            // 九宫格说明
            item = menu.add(0, 11, 4,
                    R.string.t9_info);
            item.setIcon(R.drawable.icon_t9_info);
            rc = true;
        }
        return rc;
    }

    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 10:
            if (switchListener != null) {
                switchListener.onSwitchToT9();
            } else {
                editText.setInputType(InputType.TYPE_NULL);
            }

            if (mode == 2
                    || mode == 1) {
                hideSoftKeyboard();
                // The 300 ms delay gives the soft keyboard time to hide before message 2 shows the
                // T9 view.
                handler.sendEmptyMessageDelayed(2, 300);
            }
            break;
        case 11:
            Intent i = new Intent(activity, T9InfoActivity.class);
            activity.startActivity(i);
            break;
        case 22:
            restoreNormalKeyboard();
            break;
        default:
            break;
        }
        // Returns true even for unknown item ids.
        return true;
    }

    @Override
    public void onKey(int keycode) {
        EditText editText = this.editText;
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        // Codes 0-10 type characters, 11 collapses the panel, 12 deletes, 13 clears and 14 adds a
        // space or collapses.
        if (keycode == 11) { // 收起面板
            hideT9Keyboard();
        } else if (keycode == 12) { // 删除
            // A RecipientsEditor gets a synthetic DEL key event so it can remove a whole recipient
            // block instead of one char.
            if (editText instanceof RecipientsEditor) {
                // Fake a backspace to make it a RecipientsEditor to remove a
                // block
                long now = System.currentTimeMillis();
                KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL, 0);
                ((RecipientsEditor) editText).onKeyDown(
                        KeyEvent.KEYCODE_DEL, event);
            } else if (end > start) {
                // A selection is deleted whole; otherwise the char before the cursor goes, e.g.
                // "abc" with the cursor at 3 becomes "ab", and at position 0 nothing changes.
                editText.getText().delete(start, end);
            } else if (start > 0) {
                editText.getText().delete(start - 1, start);
            }
        } else if (keycode >= 0 && keycode <= 10) { // 字符键
            // The key label replaces any selection, or is inserted at the cursor.
            editText.getText().replace(start, end, T9Keyboard.keyLabel(keycode));
        } else if (keycode == 13) { // 清空
            editText.setText("");
            if (clearListener != null) {
                clearListener.onClear();
            }
        } else if (keycode == 14) {
            if (editText instanceof RecipientsEditor) {
                Editable text = editText.getText();
                text.append(" ");
            } else {
                hideT9Keyboard();
            }
        }
    }

    public void showKeyboard() {
        keyboard.releaseTones();
    }

    public void releaseKeyboard() {
        keyboard.initTones();
    }
    
    public boolean dismissT9IfVisible() {
        // Checks the view's visibility, not the mode, but hideT9Keyboard still returns false
        // unless the mode is 4.
        boolean needToHide = keyboard.getVisibility() == View.VISIBLE;
        if (needToHide) {
            return hideT9Keyboard();
        }
        return false;
    }
    
    public void onFocusChanged(boolean focused) {
        // Acts only while the EditText holds focus, toggling between system-keyboard modes 1 and 2
        // from the focused flag.
        if (editText.hasFocus()) {
            if (focused) {
                if (mode == 1) {
                    setMode(2);
                }
            } else {
                if (mode == 2) {
                    setMode(1);
                }
            }
        }
    }

    public void resetInput() {
        hideT9Keyboard();
        hideSoftKeyboard();
    }

    public void onResume() {
        ensureFocus();
        // Mode 3 reopens the T9 view and mode 1 the soft keyboard; shown modes 2 and 4 only get
        // focus.
        if (mode == 3) {
            showT9Keyboard();
        } else if (mode == 1) {
            showSoftKeyboard();
        }
    }

    private void ensureFocus() {
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }
    
    public void setSwitchListener(SwitchListener listener) {
        switchListener = listener;
    }

    public void setClearListener(ClearListener listener) {
        clearListener = listener;        
    }
    
    public void activateMode2() {
        // Sets the T9Keyboard's own mode, separate from this class's mode field.
        keyboard.setMode(2);
    }
    
    public void activateMode1() {
        keyboard.setMode(1);
    }
    
    public boolean isSoftKeyboardMode() {
        // True for modes 1 and 3, the states in which neither keyboard is marked as shown.
        return mode == 1 
               || mode == 3;
    }
    
    public static interface ModeListener {
        void onShow();
        void onHide();
    }
}
