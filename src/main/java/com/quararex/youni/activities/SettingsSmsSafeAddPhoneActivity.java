/*
 * Lets the user type a phone number on an in-app T9 keypad and stores it as a type-1 special
 * contact under a stock stranger name. Focusing the input hides the system keyboard and shows the
 * keypad. keyboardState records which of its two states is active, and a fake edit field takes
 * focus when the keypad is dismissed. Key presses arrive in onKey as integer codes. Confirming
 * through the button or through code 14 adds a non-empty number and closes the screen.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.search.SearchEditText;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.widget.T9Keyboard;

public class SettingsSmsSafeAddPhoneActivity extends Activity implements
        View.OnClickListener, View.OnFocusChangeListener, SearchEditText.KeyPreImeListener, T9Keyboard.KeyListener {

    private SearchEditText phoneInput;

    private T9Keyboard t9Keyboard;

    private EditText fakeEdit;

    /**
     * Starts in the hidden state, so the first focus on the input shows the keypad.
     */
    private int keyboardState = KEYBOARD_STATE_SYSTEM_HIDE;    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesHelper.addActivity(this);
        setContentView(R.layout.activity_settings_sms_safe_add_phone);
        phoneInput = (SearchEditText) findViewById(R.id.phone_input);
        t9Keyboard = (T9Keyboard) findViewById(R.id.t9_keyboard);
        fakeEdit = (EditText) findViewById(R.id.fake_edit);
        findViewById(R.id.confirmBtn).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        t9Keyboard.initTones();
        t9Keyboard.hideDigitBadges();
        t9Keyboard.setMode(2);
        t9Keyboard.setKeyListener(this);
        // TYPE_NULL keeps the system keyboard from editing this field, so text arrives only
        // through onKey.
        phoneInput.setInputType(InputType.TYPE_NULL);
        phoneInput.setListener(this);
        phoneInput.setOnFocusChangeListener(this);
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferencesHelper.removeActivity(this);
    }

    @Override
    public void onClick(View v) {
        String phone = "";
        switch (v.getId()) {
        // Non-empty input falls through into the back case, so the screen closes after the add.
        // Empty input returns and the screen stays open.
        case R.id.confirmBtn: 
            phone = phoneInput.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                addSafePhone(phone);
            } else {
                return;
            }
        case R.id.back:
            finish();
            break;
        default:
            return;
        }
    }

    private void addSafePhone(String phone) {
        Cursor cursor = null;
        try {
            // Skips the insert when a type-1 row already holds an equal number. The comparison
            // uses PHONE_NUMBERS_EQUAL rather than plain string equality, so confirming twice adds
            // one row.
            cursor = getContentResolver().query(SpecialContactsQuery.SpecialContactsTable.uri, null,
                    "scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)", new String[]{ phone }, null);
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("scontact_name", getString(R.string.settings_sms_safe_stranger));
            values.put("scontact_phone", phone);
            values.put("scontact_type", 1);
            getContentResolver().insert(SpecialContactsQuery.SpecialContactsTable.uri, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public final void onKey(int code) {
        EditText editText = phoneInput;
        // When start equals end there is no selection, and start is the caret position.
        int cursor = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (code == 11) {
            hideT9Keyboard();
        } else if (code == 12) {
            // Deletes the selection if there is one, otherwise the character before the caret. For
            // example, "1234" with the caret at 2 becomes "134". With the caret at 0 nothing
            // happens.
            if (end > cursor) {
                editText.getText().delete(cursor, end);
            } else if (cursor > 0) {
                editText.getText().delete(cursor - 1, cursor);
            }
        } else if (code >= 0 && code <= 10) {
            // Codes 0–10 insert the key's label at the caret and then move the caret to the end.
            // For example, with "123" and the caret at 1, a one-character label goes after "1" and
            // the caret ends after "3".
            editText.getText().insert(cursor, T9Keyboard.keyLabel(code));
            editText.setText(editText.getText());
            editText.setSelection(editText.length());
        } else if (code == 13) {
            // Code 13 clears the field. Code 14 confirms like the button but finishes only for
            // non-empty text. Any other code is ignored.
            editText.setText("");
        } else if (code == 14){
            String phone = phoneInput.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                addSafePhone(phone);
                finish();
            }
        }
    }

    private static final int KEYBOARD_STATE_T9_SHOW = 4;

    private static final int KEYBOARD_STATE_SYSTEM_HIDE = 3;

    /**
     * Acts only in the shown state. Focus moves to the fake field so the input loses it, and a
     * later focus on the input reopens the keypad through onFocusChange.
     */
    private void hideT9Keyboard() {
        if (keyboardState == KEYBOARD_STATE_T9_SHOW) {
            t9Keyboard.setVisibility(View.GONE);
            phoneInput.clearFocus();
            fakeEdit.requestFocus();
            keyboardState = KEYBOARD_STATE_SYSTEM_HIDE;
        }
    }

    @Override
    public final boolean handleKeyPreIme(int keyCode, KeyEvent event) {
        // Consumes the back release only while the keypad is shown. The first back therefore hides
        // the keypad, and a later back is left to the activity.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardState == KEYBOARD_STATE_T9_SHOW) {
                hideT9Keyboard();
            } else {
            	return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing. Gaining it while hidden hides any system keyboard, shows the
        // keypad and records the shown state.
        if (!hasFocus) return;
        if (keyboardState == KEYBOARD_STATE_SYSTEM_HIDE) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
            hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            t9Keyboard.setVisibility(View.VISIBLE);
            fakeEdit.clearFocus();
            keyboardState = KEYBOARD_STATE_T9_SHOW;
        }
    }
}
