/*
 * Activity that edits a list of profile entries one at a time. The entries arrive as JSON strings
 * in "data", with a start "index" and progress counters "percent_curr" and "percent_total". Each
 * entry shows value1 as its title and value2 as the editable text. "Next" saves and jumps to an
 * empty entry, and "finish" saves and returns. The result is the re-serialized array plus the
 * counters with RESULT_OK; leaving via back keeps RESULT_CANCELED. percentCurr counts filled
 * entries and moves only when a value changes between empty and non-empty.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;

public class EditTextActivity extends Activity implements View.OnClickListener {

    private static final String TAG = EditTextActivity.class.getSimpleName();

    /**
     * Parsed entries; edits are written back into their value2 in place, and submitResult
     * serializes them all.
     */
    private ProfileEntry[] items;
    private int currentIndex;
    private TextView titleView;
    private EditText editText;
    private Button finishButton;
    private Button nextButton;

    private TextView progressText;
    private ImageView progressThumb;
    private View progressPadding;

    /**
     * Progress numerator from the caller, changed only by saveItemText; percentTotal below is
     * never changed here.
     */
    private int percentCurr;
    private int percentTotal;

    private TextWatcher textWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_text_layout);

        // Set first so any exit that skips submitResult, such as back, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        findViewById(R.id.back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        editText = (EditText) findViewById(R.id.edit);
        finishButton = (Button) findViewById(R.id.finish);
        nextButton = (Button) findViewById(R.id.next);
        finishButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        progressText = (TextView) findViewById(R.id.progress_text);
        progressThumb = (ImageView) findViewById(R.id.progress_thumb);
        progressPadding = findViewById(R.id.progress_padding);

        Intent intent = getIntent();
        currentIndex = intent.getIntExtra("index", 0);
        percentCurr = intent.getIntExtra("percent_curr", 0);
        // Defaults to 1 so the ratio in bindItem has a nonzero divisor when the extra is absent.
        percentTotal = intent.getIntExtra("percent_total", 1);
        // A missing "data" extra leaves data null, and data.length then throws.
        String[] data = intent.getStringArrayExtra("data");

        items = new ProfileEntry[data.length];
        for (int i=0; i<data.length; i++) {
            ProfileEntry entry = ProfileEntry.fromJson(data[i]);
            // Nulls become "" so setText and the empty checks in saveItemText and the next-item
            // search see strings.
            if (entry.value1 == null) {
                entry.value1 = "";
            }
            if (entry.value2 == null) {
                entry.value2 = "";
            }
            items[i] = entry;
        }
        // currentIndex must lie inside items, or this access throws.
        ProfileEntry entry = items[currentIndex];
        bindItem(entry);
    }

    /**
     * Fills the title and text for one entry, applies the length limit, input type and progress
     * bar; it is called again on every move to another entry.
     */
    private void bindItem(ProfileEntry item) {
        titleView.setText(item.value1);
        editText.setText(item.value2);
        // Puts the cursor after the existing text.
        editText.setSelection(editText.length());

        final int maxLen;
        if ("sys_p_006".equals(item.key)) {
            // email
            maxLen = 30;
        } else {
            maxLen = 20;
        }

        // The old watcher is removed before the new one is added, so only the current entry's
        // limit is enforced after switching entries.
        editText.removeTextChangedListener(textWatcher);
        textWatcher = new MaxLengthTextWatcher(this, maxLen);
        editText.addTextChangedListener(textWatcher);

        // Progress ratio: 3 of 8 gives sigma 0.375 and percent 37 (truncated). The thumb weight
        // becomes 0.375 and the padding 0.625, so the thumb fills that share of the bar.
        double sigma = 1.0 * percentCurr / percentTotal;
        int percent = (int)(100 * sigma);
        if (percentCurr == percentTotal) {
            progressThumb.setBackgroundResource(R.drawable.progress_thumb_full);

        } else {
            progressThumb.setBackgroundResource(R.drawable.progress_thumb);
        }
        progressText.setText(getString(R.string.minipage_percent, percent));

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) progressThumb.getLayoutParams();
        lp1.weight = (float) sigma;
        progressThumb.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) progressPadding.getLayoutParams();
        lp2.weight = (float) (1 - sigma);
        progressPadding.setLayoutParams(lp2);
        
        // sys_p_007
        if ("sys_p_007".equals(item.key)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Packs every entry, edited or not, with the current counters as RESULT_OK; the caller still
     * has to call finish().
     */
    private void submitResult() {
        String[] data = new String[items.length];
        for (int i=0; i<items.length; i++) {
            data[i] = items[i].toJsonString();
        }
        Intent intent = new Intent();
        intent.putExtra("data", data);
        intent.putExtra("percent_curr", percentCurr);
        intent.putExtra("percent_total", percentTotal);
        setResult(RESULT_OK, intent);
    }

    /**
     * percentCurr moves only on an empty/non-empty change: "" to "abc" adds 1, "abc" to ""
     * subtracts 1, and "abc" to "abd" leaves it.
     */
    private void saveItemText(int index) {
        ProfileEntry item = items[index];
        String old = item.value2;
        item.value2 = editText.getText().toString();
        if (TextUtils.isEmpty(item.value2) && !TextUtils.isEmpty(old)) {
            percentCurr--;
        } else if (!TextUtils.isEmpty(item.value2) && TextUtils.isEmpty(old)) {
            percentCurr++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.finish:
            // The network check only shows a toast; the save and submit go ahead either way.
            if (checkWordLimit() && checkEmailFormat()) {
                checkNetwork();
                saveItemText(currentIndex);
                submitResult();
                finish();
            }
            break;
        case R.id.next:
            if (checkWordLimit() && checkEmailFormat()) {
                checkNetwork();
                saveItemText(currentIndex);
                // find the next empty item after the current one, then once more from the start
                int i = currentIndex;
                // Pass one scans from currentIndex+1 to the end. If that finds nothing, i becomes
                // -1, so pass two scans from index 0, current entry included. With 5 items,
                // current 3, item 1 empty and item 4 filled, pass one fails and pass two picks 1.
                // With no empty item at all, i stays -1 and the result is submitted.
                for (int j=0; j<2; j++) {
                    int found = -1;
                    for (int t=i+1; t<items.length; t++) {
                        if (TextUtils.isEmpty(items[t].value2)) {
                            found = t;
                            break;
                        }
                    }
                    i = found;
                    if (i != -1) {
                        break;
                    }
                }
                if (i == -1) {
                    submitResult();
                    finish();
                } else {
                    currentIndex = i;
                    bindItem(items[currentIndex]);
                }
            }
            break;
        }
    }

    /**
     * Uses the same limits as the watcher set in bindItem (30 for "sys_p_006", 20 otherwise), so
     * text that got past the watcher is still rejected here.
     */
    private boolean checkWordLimit() {
        ProfileEntry item = items[currentIndex];
        String value = editText.getText().toString();
        int maxLen;
        if ("sys_p_006".equals(item.key)) {
            // email
            maxLen = 30;
        } else {
            maxLen = 20;
        }
        if (value.length() > maxLen) {
            Toast.makeText(EditTextActivity.this,
                    getString(R.string.minipage_add_group_word_limit, maxLen),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Only entry "sys_p_006" is validated; every other key passes. Whether an empty value passes
     * depends on MiniPageManager.isValidEmail.
     */
    private boolean checkEmailFormat() {
        ProfileEntry item = items[currentIndex];
        if ("sys_p_006".equals(item.key)) {
            String value = editText.getText().toString();
            if (!MiniPageManager.isValidEmail(value)) {
                Toast.makeText(EditTextActivity.this,
                        getString(R.string.minipage_profile_item_email_format_error),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Warns only; it returns nothing and never blocks the caller.
     */
    private void checkNetwork() {
        if (!ContactBackupRestore.NetworkUtils.isNetworkConnected(EditTextActivity.this)) {
            Toast.makeText(EditTextActivity.this, getString(R.string.update_network_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
