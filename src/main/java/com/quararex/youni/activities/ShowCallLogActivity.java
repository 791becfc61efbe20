/*
 * Lists the call log entries for one phone number passed in the launching intent. onCreate shows a
 * loading bar, hides the list, and starts an asynchronous query through CallLogQueryHandler.
 * onQueryComplete hands the cursor to CallLogAdapter and swaps the loading bar for the list. The
 * destroyed flag, together with cancelOperation in onDestroy, keeps a late result away from the
 * torn-down views, and that result's cursor is closed instead.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.modules.chat.CallLogAdapter;
import com.quararex.youni.utils.ViewUtils;

public class ShowCallLogActivity extends Activity implements View.OnClickListener {

    Button backButton;

    TextView contactNameView;
    
    ImageView statusImage;
    
    TextView emptyView;
    
    ListView callLogList;

    CallLogAdapter callLogAdapter;

    ProgressBar loadingBar;
    
    String phoneNumber;

    CallLogQueryHandler queryHandler;

    /**
     * Set in onDestroy and read on the query callback to drop results that arrive after teardown.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_call_log);
        ViewUtils.applyBackground(this, findViewById(R.id.call_log_root_view), R.drawable.bg_greyline);
        
        backButton = (Button) findViewById(R.id.back);
        contactNameView = (TextView) findViewById(R.id.txt_contact_name);
        statusImage = (ImageView) findViewById(R.id.img_status);
        
        emptyView = (TextView)findViewById(R.id.empty);
        callLogList = (ListView)findViewById(R.id.callLogList);
        backButton.setOnClickListener(this);
        // The list shows emptyView when the adapter has no rows, once the list is made visible.
        callLogList.setEmptyView(emptyView);
        // Starts with no cursor; the query result is swapped in by onQueryComplete.
        callLogAdapter = new CallLogAdapter(this, null);
        callLogList.setAdapter(callLogAdapter);
        callLogList.setVisibility(View.GONE);
        
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress_bar);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        phoneNumber = intent.getStringExtra("phoneNumber");
        intent.getBooleanExtra("status", false);

        contactNameView.setText(name);
        contactNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        contactNameView.setCompoundDrawablePadding(0);

        if (queryHandler == null) {
            queryHandler = new CallLogQueryHandler(getContentResolver());
        }
        // Token 0 names this query for cancelOperation and for the switch in onQueryComplete.
        // PHONE_NUMBERS_EQUAL compares numbers loosely rather than as exact strings. Types 1, 2
        // and 3 are CallLog.Calls incoming, outgoing and missed, and rows come newest first.
        queryHandler.startQuery(0, null, CallLog.Calls.CONTENT_URI, null,
                "PHONE_NUMBERS_EQUAL(number,?) AND type in (1,2,3)", new String[] {
                    phoneNumber
                }, "date desc");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before cancelling, because a result may already be queued for delivery.
        destroyed = true;
        if (queryHandler != null) {
            queryHandler.cancelOperation(0);
        }
        // Swapping in null closes the cursor the adapter held.
        callLogAdapter.changeCursor(null);
        ActivityStack.unregisterActivity(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityStack.registerActivity(this);
    }
    private final class CallLogQueryHandler extends AsyncQueryHandler {
        public CallLogQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // After teardown the adapter no longer takes cursors, so a late cursor is closed here
            // instead of being leaked.
            if (destroyed) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            switch (token) {
            case 0:
                callLogAdapter.changeCursor(cursor);
                callLogList.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    }
}
