/*
 * Lets the user edit one string passed in through the "text" extra and hands the result back to
 * the caller. The title comes from the "title_res" resource id or the "title" string; the string
 * wins when both are given because it is set second. Confirm returns the edited text. Back, by
 * button or key, finishes at once if the text is unchanged, otherwise it asks through a dialog
 * first. Every path hides the soft keyboard and finishes with RESULT_OK.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.dialog.YNAlertDialog;

public class TextEditActivity extends Activity implements View.OnClickListener, LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
    private static final String LOG_TAG = TextEditActivity.class.getSimpleName();
    Button confirmButton;
    Button backButton;
    TextView titleView;
    EditText editText;
    View rootView;
    /**
     * Text received at start; stays null when the extra is empty and is turned into "" before any
     * comparison.
     */
    String originalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_edit);

        rootView = findViewById(R.id.root);
        backButton = (Button) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.top_title);
        confirmButton = (Button) findViewById(R.id.confirm);
        editText = (EditText) findViewById(R.id.edit_text);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        Intent intent = getIntent();
        String text = intent.getStringExtra("text");
        if (!TextUtils.isEmpty(text))
        {
            editText.setText(text);
            originalText = text;
        }

        // get title
        int titleResId = intent.getIntExtra("title_res", 0);
        // A resource id of 0 counts as no title resource; a non-empty "title" string set below
        // replaces it.
        if (titleResId > 0)
        {
            titleView.setText(titleResId);
        }

        String titleText = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(titleText))
        {
            titleView.setText(titleText);
        }
    }

    @Override
    public void onBackPressed() {
        // Null becomes "" so equals is never called on null; for example, a screen opened without
        // text whose field is still empty finishes without the dialog.
        if (TextUtils.isEmpty(originalText))
        {
            originalText = "";
        }
        if (!originalText.equals(editText.getEditableText().toString()))
        {
            showDiscardDialog();
        } else
        {
            finishEditing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                // Same unchanged-text check as onBackPressed, for the on-screen back button.
                if (TextUtils.isEmpty(originalText))
                {
                    originalText = "";
                }
                if (!originalText.equals(editText.getEditableText().toString()))
                {
                    showDiscardDialog();
                } else
                {
                    finishEditing(false);
                }
                break;
            }
            case R.id.confirm: {
                finishEditing(true);
                break;
            }
        }

    }

    /**
     * The result is RESULT_OK on every path; only success adds "text" and "text_changed", so the
     * caller tells a save from a discard by those extras. The keyboard is hidden through the edit
     * field's window token before the activity finishes.
     */
    public final void finishEditing(boolean success)
    {
        Intent intent = new Intent();
        if (success)
        {
            intent.putExtra("text", editText.getText().toString());
            intent.putExtra("text_changed", true);
        }
        setResult(RESULT_OK, intent);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        finish();
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
    }

    /**
     * Both buttons close the screen: the positive one returns the edited text through
     * finishEditing(true), and the negative one drops it.
     */
    private void showDiscardDialog() {
        new YNAlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.text_edit_back_confirm_message)
                .setPositiveButton(R.string.sure_choose, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        finishEditing(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        finishEditing(false);
                    }
                })
                .show();
    }
}
