/*
 * Shows a saved statistics image from the ImagePath extra and lets the user share it; in type 1
 * the button opens the statistics screen instead. Each click first rebuilds shareContent from the
 * money extra: a matching band in the stats_msg JSON preference wins, otherwise text from resource
 * tables. In the share view the button then shows dialog 0, built from shareContent and the image.
 * When the checkbox is visible and ticked, it also posts the image to friends in a background
 * task, which onDestroy cancels.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.ActivityTracker;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.stat.StatsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *    节省统计图片分享
 */
public class StatsShareActivity extends Activity implements View.OnClickListener {
    
    ImageView statsImage;
    Button backButton;
    Button weiboButton;
    CheckBox checkBox;
    String imagePath;
    float money;
    /**
     * Rebuilt on every click from money, then read by onCreateDialog.
     */
    String shareContent = "";
    String friendContent;
    String weiboPackage = "com.sina.weibo";
    String mfWeiboPackage = "com.sina.mfweibo";
    private int shareType;
    private AsyncTask<Integer, Integer, Boolean> shareTask ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setContentView(R.layout.stats_share_layout);
        imagePath = this.getIntent().getStringExtra("ImagePath");
        // Defaults to 0, which selects the zero scope or description index 0.
        money = this.getIntent().getFloatExtra("money", 0);
        friendContent = this.getIntent().getStringExtra("share_friend_content");
        // 1 is the bill view, titled with a contact's display name, whose button opens
        // StatsMessageActivity; any other value is the share view.
        shareType = this.getIntent().getIntExtra("type", 0);
        weiboButton = (Button) this.findViewById(R.id.weiboButton);
        backButton = (Button) this.findViewById(R.id.backBtn);
        statsImage = (ImageView) this.findViewById(R.id.statsImageView);
        weiboButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        if (shareType == 1) {
            String address = this.getIntent().getStringExtra("address");
            String title = "";
            if (!TextUtils.isEmpty(address)) {
                title = this.getString(R.string.stats_title_duizhangdan_args,
                        ContactFinder.getDisplayName(address, null));
            } else {
                title = this.getString(R.string.stats_title_duizhangdan);
            }
            ((TextView) findViewById(R.id.titleTv)).setText(title);
            weiboButton.setText(R.string.stats_look_up_label);
        } else {
            // The friend-share checkbox appears only when StatsManager allows it, and onClick
            // checks its visibility before sharing.
            if (StatsManager.isShareFriendEnabled(getApplicationContext())) {
                checkBox.setVisibility(View.VISIBLE);
            }
        }
        
        if (!TextUtils.isEmpty(imagePath)) {
            // decodeFile returns null for an unreadable file, which leaves the image view empty.
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            statsImage.setImageBitmap(bmp);
        }
        
    }
    
    @Override
    public void onClick(View v) {
        // stats_msg is read as an object whose "body" array holds scope/value pairs; the first
        // entry whose scope matches money supplies the text.
        String statsMsg = AppContext.getPrefString("stats_msg", "");
        boolean flag = false;
        if (!TextUtils.isEmpty(statsMsg)) {
            try {
                JSONObject json = new JSONObject(statsMsg);
                JSONArray body = json.getJSONArray("body");
                if (body != null) {
                    for (int i = 0; i < body.length(); i++) {
                        JSONObject val = body.getJSONObject(i);
                        String scope = val.getString("scope");
                        // Scope "0" matches only money of exactly zero; for other money it is
                        // skipped.
                        if (scope.equals("0")) {
                            if (money == 0) {
                                shareContent = val.getString("value");
                                flag = true;
                                break;
                            }
                        } else {
                            String[] stringScop = scope.split("-");
                            int min = Integer.parseInt(stringScop[0]);
                            int max;
                            if (stringScop.length > 1) {
                                max = Integer.parseInt(stringScop[1]);
                            } else {
                                // A scope with no upper bound such as "100" gets max = (int) money
                                // + 1, which always exceeds money, so any money >= 100 matches;
                                // for 250.5 max is 251.
                                max = (int) money + 1;
                            }
                            // Bands are half-open: with "50-100", money 100 fails and the loop
                            // moves on to the next entry.
                            if (money >= min && money < max) {
                                shareContent = val.getString("value");
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON leaves flag false, so the resource tables decide the text.
                e.printStackTrace();
            }
        }
        if (!flag) {
            int[] moneyTable = getResources().getIntArray(
                    R.array.stats_money_table);
            String[] moneyTableIndex = getResources().getStringArray(
                    R.array.stats_money_describe_table);
            // Example: with table {0, 10, 50} and money 20 the loop stops at i = 1 and appends
            // description 2.
            final int N = moneyTable.length;
            shareContent = getString(R.string.statsContentPart);
            if (money != 0) {
                // Bands are [table[i], table[i+1]), and index 0 of the description table is
                // reserved for zero. The loop tests every band, and money outside every band adds
                // no suffix.
                for (int i = 0; i < N - 1; i++) {
                    if (moneyTable[i] <= money && money < moneyTable[i + 1]) {
                        shareContent += moneyTableIndex[i + 1];
                        break;
                    }
                }
            } else {
                shareContent += moneyTableIndex[0];
            }
            
        }
        switch (v.getId()) {
            case R.id.backBtn:
                // Back also ran the text lookup above; here it just closes.
                finish();
                break;
            case R.id.weiboButton:
                if (shareType == 1) {
                    Intent i = new Intent(this, StatsMessageActivity.class);
                    // The flag is an int 1, so StatsMessageActivity shows StatsFragment.
                    i.putExtra("flag", 1);
                    this.startActivity(i);
                } else {
                    // Activity.showDialog calls onCreateDialog only the first time for id 0 and
                    // reuses that dialog, so the dialog keeps the shareContent from the first
                    // share click.
                    showDialog(0);
                    if (checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked() && checkBox.isEnabled() ) {
                        // Disabled and unchecked before the task starts so a second click cannot
                        // send the image again while it runs.
                        checkBox.setEnabled(false);
                        checkBox.setChecked(false);
                        shareTask = new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                return StatsManager.shareToFriends(getApplicationContext(), imagePath, friendContent);
                            }
                            
                            @Override
                            protected void onPostExecute(Object result) {
                                Boolean res = (Boolean) result;
                                // Success keeps the box disabled with a success label; failure
                                // re-enables it so the user can tick it and retry.
                                if(res) {
                                    Toast.makeText(getApplicationContext(), R.string.stats_share_friend_success, Toast.LENGTH_SHORT).show();
                                    checkBox.setText(R.string.stats_share_friend_success);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.stats_share_friend_fail, Toast.LENGTH_SHORT).show();
                                    checkBox.setEnabled(true);
                                }
                            }
                        };
                        shareTask.execute();
                    }
                    EventLogger.logEvent(getApplicationContext(), "c_share_msg_stats_share", null);
                }
                break;
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                // Builds the share dialog from the current shareContent and imagePath.
                dialog = com.weibo.net.a.c.a((Context) this, shareContent, imagePath);
            }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns RESULT_OK closes this screen; other results keep it open.
        switch (resultCode) {
            case RESULT_OK:
                finish();
                break;
            case RESULT_CANCELED:
            default:
                break;
        }
    }

    @Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.register(this);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.unregister(this);
        // Cancelling keeps onPostExecute from touching the checkbox after the activity is
        // destroyed.
        if(shareTask != null) {
            shareTask.cancel(true);
        }
    }
    
}
