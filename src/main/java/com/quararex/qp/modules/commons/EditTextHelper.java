/*
 * Attaches behaviour to input fields: splits a card number into blocks of four separated by
 * spaces, wires a clear button, and recolours a label when focus changes. The two card formatters
 * use the same three-step TextWatcher. beforeTextChanged records the old length and space count,
 * onTextChanged copies the new text and decides whether to reformat, and afterTextChanged rebuilds
 * the spaced text and moves the cursor. The formatting flag keeps the setText call inside
 * afterTextChanged from starting a second reformat.
 */
package com.quararex.qp.modules.commons;

import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 提供编辑文本框的一些辅助设置，目前包含了文本编辑框的卡号格式设置绑定、及控件前景字体的焦点变化绑定
 */
public final class EditTextHelper {

    /**
     * 为编辑框绑定改变监听事件，输入卡号时每四个字符之间插入一个空格
     *
     * @param editText 被绑定的编辑框
     */
    public static void bindCardNumberFormat(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // This state is shared by the three callbacks of one edit, and each bound field gets
            // its own watcher with its own copy.
            int beforeLength = 0;
            int afterLength = 0;
            boolean formatting = false;
            private StringBuffer buffer = new StringBuffer();
            private char[] chars;
            int cursorPos = 0;
            int spaceCount = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
                // The buffer is emptied here so that onTextChanged leaves it holding exactly the
                // new text.
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                spaceCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCount++;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                afterLength = s.length();
                buffer.append(s.toString());
                // Reformatting runs only when the length changed and is over 3, since the first
                // space belongs before the fifth digit; a same-length replacement stays as typed.
                // During the setText below, formatting is still true, so this sets it false and
                // the nested afterTextChanged does nothing.
                if (afterLength != beforeLength && afterLength > 3 && !formatting) {
                    formatting = true;
                } else {
                    formatting = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    cursorPos = editText.getSelectionEnd();
                    // All spaces are stripped first so the groups are rebuilt from digits alone. i
                    // advances only when nothing was removed.
                    for (int i = 0; i < buffer.length(); ) {
                        if (buffer.charAt(i) == ' ') {
                            buffer.deleteCharAt(i);
                        } else {
                            i++;
                        }
                    }
                    int spaceMatchCount = 0;
                    // Indices 4, 9, 14 and 19 are gap slots in the growing buffer, each four
                    // digits after the previous space. For example, 123456789 becomes 1234 56789
                    // at j=4, then 1234 5678 9 at j=9. At most four spaces are added, so digits
                    // past the twentieth continue the last group.
                    for (int j = 0; j < buffer.length(); j++) {
                        if (j == 4 || j == 9 || j == 14 || j == 19) {
                            spaceMatchCount++;
                            buffer.insert(j, ' ');
                        }
                    }
                    // The cursor moves right by the number of spaces added since the old text.
                    // Typing the fifth digit after 1234 moves it from 5 to 6, past the new space.
                    // If spaces were removed, the cursor stays where the edit left it.
                    if (spaceMatchCount > spaceCount) {
                        cursorPos = cursorPos + (spaceMatchCount - spaceCount);
                    }
                    chars = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), chars, 0);
                    String result = buffer.toString();
                    // 设置光标位置
                    if (cursorPos > result.length()) {
                        cursorPos = result.length();
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    // setText fires this watcher again; the formatting check in onTextChanged
                    // keeps that nested pass from reformatting.
                    editText.setText(result);
                    Selection.setSelection(editText.getText(), cursorPos);
                    formatting = false;
                }
            }
        });
    }

    /**
     * 为EditText绑定卡号输入时，每四个数字间隔加一空格，并绑定清空按钮事件
     *
     * @param editText 被绑定的编辑框
     * @param clearButton 清空按钮
     */
    public static void bindCardNumberFormatWithClear(final EditText editText, final View clearButton) {
        // Clearing empties the field, which the watcher treats as too short to format. The button
        // stays hidden until a later reformat shows it.
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                    clearButton.setVisibility(View.GONE);
                }
            });
        }
        final View clearView = clearButton;
        final EditText textField = editText;
        textField.addTextChangedListener(new TextWatcher() {
            int beforeLength = 0;
            int afterLength = 0;
            boolean formatting = false;
            private StringBuffer buffer = new StringBuffer();
            private char[] chars;
            int cursorPos = 0;
            int spaceCount = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                spaceCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCount++;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                afterLength = s.length();
                buffer.append(s.toString());
                if (afterLength != beforeLength && afterLength > 3 && !formatting) {
                    formatting = true;
                } else {
                    formatting = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    // The clear button reappears on every reformat, that is, once the text is
                    // longer than three characters.
                    if (clearView != null && clearView.getVisibility() == View.GONE) clearView.setVisibility(View.VISIBLE);
                    cursorPos = textField.getSelectionEnd();
                    for (int i = 0; i < buffer.length(); ) {
                        if (buffer.charAt(i) == ' ') {
                            buffer.deleteCharAt(i);
                        } else {
                            i++;
                        }
                    }
                    int spaceMatchCount = 0;
                    for (int j = 0; j < buffer.length(); j++) {
                        if (j == 4 || j == 9 || j == 14 || j == 19) {
                            spaceMatchCount++;
                            buffer.insert(j, ' ');
                        }
                    }
                    if (spaceMatchCount > spaceCount) {
                        cursorPos = cursorPos + (spaceMatchCount - spaceCount);
                    }
                    chars = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), chars, 0);
                    String result = buffer.toString();
                    if (cursorPos > result.length()) {
                        cursorPos = result.length();
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    textField.setText(result);
                    Selection.setSelection(textField.getText(), cursorPos);
                    formatting = false;
                }
            }
        });
    }

    /**
     * 根据焦点变化切换文本的颜色
     *
     * @param editText  监听焦点变化的控件
     * @param textField 被切换颜色的文本控件
     */
    public static void bindFocusTextColor(View editText, final TextView textField) {
        if (textField != null && editText != null) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Sets the focused and unfocused label colours. No listener is attached if
                        // either view is null.
                        textField.setTextColor(Color.parseColor("#ff8f17"));
                    } else {
                        textField.setTextColor(Color.parseColor("#444444"));
                    }
                }
            });
        }
    }

    /**
     * Shows the clear button once the text is longer than one character. Within this helper, only
     * the clear click hides it again.
     */
    public static void bindClearButton(final EditText editText, final View clearButton) {
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                    clearButton.setVisibility(View.GONE);
                }
            });
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    if (s.toString().length() > 1 && clearButton != null && clearButton.getVisibility() == View.GONE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
