/*
 * Edits a list of strings given in the "list" extra, with a parallel "key_list" of keys, and
 * reports what changed. Rows are rebuilt from items after every change, each tagged with its
 * index. "Add more" opens MinipageCustomStringActivity, and the string it returns is appended with
 * an empty key. A row's delete icon removes it. Changes build up in newItems, deletedKeys and
 * deletedItems and are returned when a row is tapped, which also returns that row as the
 * selection, or on back.
 */
package com.quararex.youni.modules.minipage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

public class MinipageAddMoreActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = MinipageAddMoreActivity.class
			.getSimpleName();

	private ViewGroup listContainer;
	private TextView addMoreTextView;
	private TextView titleView;

	private ScrollView scrollView;
	private View addMoreButton;
	private String title;
	private String addMoreText;
	private int wordLimit;
	private ArrayList<String> items;
	private ArrayList<String> keys;
	/**
	 * Strings added on this screen and not yet removed; deleting such a string (its key is empty)
	 * takes it out of here instead of recording a deleted key.
	 */
	private ArrayList<String> newItems = new ArrayList<String>();
	private ArrayList<String> deletedKeys = new ArrayList<String>();
	private ArrayList<String> deletedItems = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minipage_add_more);
		// Leaving without a change or a selection reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		listContainer = (ViewGroup) findViewById(R.id.add_list);
		addMoreTextView = (TextView) findViewById(R.id.add_more_text);
		titleView = (TextView) findViewById(R.id.title);
		scrollView = (ScrollView) findViewById(R.id.scroller);
		
		addMoreButton = findViewById(R.id.add_more);
		addMoreButton.setOnClickListener(this);
		title = getIntent().getStringExtra("title");
		addMoreText = getIntent().getStringExtra("add_more_text");
		items = getIntent().getStringArrayListExtra("list");
		keys = getIntent().getStringArrayListExtra("key_list");
		// Integer.MAX_VALUE as the default means no limit is passed on to the text entry screen.
		wordLimit = getIntent().getIntExtra("add_more_text_limit",
				Integer.MAX_VALUE);
		titleView.setText(title);
		addMoreTextView.setText(addMoreText);
		refreshItemViews();
	}

	/**
	 * Each row's tag is its index, so the rows must be rebuilt after every add or delete to keep
	 * the tags matching items and keys.
	 */
	private void refreshItemViews() {
		listContainer.removeAllViews();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				View layout = LayoutInflater.from(this).inflate(
						R.layout.profile_edit_item, null);
				((TextView) layout.findViewById(R.id.text)).setText(item);
				layout
						.setBackgroundResource(R.drawable.bg_profile_item_center);
				layout.setTag(i);
				((TextView) layout.findViewById(R.id.text))
						.setCompoundDrawables(null, null, null, null);
				// The delete listener is set on every row that has a key, but the icon is made
				// visible here only for empty keys (added on this screen) or keys with one of the
				// sys_ prefixes.
				if (keys != null && keys.size() > i) {
					String realKey = keys.get(i);
					// check the key to show delete icon
					if ("".equals(realKey) || realKey.startsWith("sys_p__")
							|| realKey.startsWith("sys_circles__")
							|| realKey.startsWith("sys_tags__")
							|| realKey.startsWith("sys_groups__")) {
						layout.findViewById(R.id.icon_delete).setVisibility(
								View.VISIBLE);
					}
					layout.findViewById(R.id.icon_delete).setTag(i);
					layout.findViewById(R.id.icon_delete).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									int position = (Integer) v.getTag();
									if (items.size() > position) {
										String deletedItem = items
												.get(position);
										items.remove(position);
										String deletedKey = null;
										if (keys != null
												&& keys.size() > position) {
											deletedKey = keys.get(position);
											keys.remove(position);
										}
										// The loop runs only for an empty key, that is an item
										// added here; it removes the first equal string from
										// newItems, so adding "Gym" and then deleting it leaves
										// nothing to report.
										for (int i = 0; TextUtils.isEmpty(deletedKey)
												&& i < newItems.size(); i++) {
											if (newItems.get(i).equals(
													deletedItem)) {
												newItems.remove(i);
												break;
											}
										}
										// A non-empty key means the caller supplied the item, so
										// both its key and its text are recorded for the caller to
										// delete.
										if (!TextUtils.isEmpty(deletedKey)) {
											deletedKeys.add(deletedKey);
											deletedItems.add(deletedItem);
										}
										scrollView.invalidate();
										refreshItemViews();
									}
								}
							});
				}
				layout
						.setBackgroundResource(R.drawable.bg_profile_item_center_trans);
				listContainer.addView(layout);

				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						String item = items.get(position);
						// With no key list the result key is the empty string.
						String key = keys == null ? "" : keys.get(position);

						Intent intent = new Intent();
						intent.putExtra("result_text", item);
						intent.putExtra("result_key", key);

						String[] arr = new String[newItems.size()];
						newItems.toArray(arr);
						intent.putExtra("result_new_item", arr);

						arr = new String[deletedKeys.size()];
						deletedKeys.toArray(arr);
						intent.putExtra("result_deleted_key", arr);

						arr = new String[deletedItems.size()];
						deletedItems.toArray(arr);
						intent.putExtra("result_deleted_item", arr);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
			
			// Posted so it runs after layout, once the scroll view has a measured height; if that
			// height exceeds the screen height minus 200dp it is capped at screen minus 180dp,
			// e.g. 800px at density 2 gives a threshold of 400px and a cap of 440px.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					
					ScrollView scrollView = MinipageAddMoreActivity.this.scrollView;
					int height = getResources().getDisplayMetrics().heightPixels;
					float density = getResources().getDisplayMetrics().density;
					if (scrollView.getHeight() > height - (int) (200 * density)) {
						ViewGroup.LayoutParams lp = 
							scrollView.getLayoutParams();
						lp.height = height - (int)(180 * density);
						scrollView.setLayoutParams(lp);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_more:
			Intent intent = new Intent(this, MinipageCustomStringActivity.class);
			intent.putExtra("activity_title",
					getString(R.string.minipage_edit_profile_customize));
			intent.putExtra("word_limit", wordLimit);
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String message = "requestCode:" + requestCode + ",resultCode:"
				+ resultCode + "," + data;
		DebugLog.log();
		// Any result other than RESULT_CANCELED is accepted, provided data is present.
		if (resultCode != RESULT_CANCELED && requestCode == 1) {
			if (data != null) {
				final String EXTRA_NEW_GROUP_NAME = "new_group_name";
				String addmoreText = data.getStringExtra(EXTRA_NEW_GROUP_NAME);
				if (items == null) {
					items = new ArrayList<String>();
				}
				items.add(addmoreText);
				// An empty key keeps keys parallel to items and marks the entry as new, which also
				// makes its delete icon visible.
				if (keys != null) {
					keys.add("");
				}
				newItems.add(addmoreText);
				refreshItemViews();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only if something changed; deletedItems grows only together with
		// deletedKeys, so checking deletedKeys covers both.
		if (newItems.size() > 0 || deletedKeys.size() > 0) {
			Intent data = new Intent();
			String[] arr = new String[newItems.size()];
			newItems.toArray(arr);
			data.putExtra("result_new_item", arr);

			arr = new String[deletedKeys.size()];
			deletedKeys.toArray(arr);
			data.putExtra("result_deleted_key", arr);

			arr = new String[deletedItems.size()];
			deletedItems.toArray(arr);
			data.putExtra("result_deleted_item", arr);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
}
