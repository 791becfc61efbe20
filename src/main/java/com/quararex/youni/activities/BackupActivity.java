/*
 * Hosts a two-page pager, with a contact backup page followed by an SMS backup page, and keeps two
 * tappable tab headers in step with the visible page. Tab clicks and an optional "tab_index"
 * intent extra choose a page by searching the adapter's list for a page type, so the choice does
 * not depend on a fixed index. Activity lifecycle callbacks are forwarded to each page through the
 * adapter's shared page list. Dialog id 0 confirms deletion of the SMS backup and sends a GET
 * request. Its callback clears the stored backup figures and runs onResume again, which calls each
 * page's onResume.
 */
package com.quararex.youni.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.DecryptedResultResponse;
import com.quararex.youni.net.EmptyRequest;
import com.quararex.youni.modules.backup.BackupTab;
import com.quararex.youni.modules.commons.BaseActivity;
import com.quararex.youni.modules.backup.BackupViewPager;
import com.quararex.youni.modules.backup.ContactBackupPanel;
import com.quararex.youni.modules.backup.SmsBackupTab;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;

import java.util.ArrayList;

public class BackupActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private BackupViewPager backupPager;
	private BackupPagerAdapter pagerAdapter;
	private View contactLineView;
	private View smsLineView;
	private TextView contactTabText;
	private TextView smsTabText;

	/**
	 * Uses each BackupTab's view as the pager's page key: instantiateItem returns the view itself,
	 * which is why isViewFromObject can compare the two by identity.
	 */
	public class BackupPagerAdapter extends PagerAdapter {
		private ArrayList<BackupTab> pages;

		public BackupPagerAdapter(ArrayList<BackupTab> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			// A null page list gives zero pages instead of throwing.
			return pages == null ? 0 : pages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pages.get(position).getView(), 0);
			return pages.get(position).getView();
		}
	}

	/**
	 * Tab header views are kept in page order, so index i here matches pager position i.
	 * onPageSelected and onItemSelected both rely on this alignment.
	 */
	private ArrayList<View> tabViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);

		ViewUtils.applyBackground(this, findViewById(R.id.root_view), R.drawable.bg_greyline);
		findViewById(R.id.back).setOnClickListener(this);

		// The order in which these pages are added fixes their positions: contact at 0 and SMS at
		// 1.
		BackupTab p1 = new ContactBackupPanel(this);
		BackupTab p2 = new SmsBackupTab(this);
		ArrayList<BackupTab> pages = new ArrayList<BackupTab>();
		pages.add(p1);
		pages.add(p2);
		
		backupPager = (BackupViewPager) findViewById(R.id.backup_pager);
		pagerAdapter = new BackupPagerAdapter(pages);
		backupPager.setAdapter(pagerAdapter);
		backupPager.setOnPageChangeListener(this);
		
		contactLineView = findViewById(R.id.contactLineView);
		smsLineView = findViewById(R.id.smsLineView);
		contactTabText= (TextView) findViewById(R.id.contactTv);
		smsTabText = (TextView) findViewById(R.id.smsTv);

		View tab_contact_backup = findViewById(R.id.tab_contact_backup);
		View tab_sms_backup = findViewById(R.id.tab_sms_backup);
		tab_contact_backup.setOnClickListener(this);
		tab_sms_backup.setOnClickListener(this);

		tabViews.add(tab_contact_backup);
		tabViews.add(tab_sms_backup);
		
		
		// The pager already starts at 0, so moving to item 0 changes nothing and triggers no
		// page-selected event. That is why header 0 is marked selected by hand on the next line.
		backupPager.setCurrentItem(0);
		tabViews.get(0).setSelected(true);
		
		selectTabFromIntent(this.getIntent());
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	@Override
	protected void onPause() {
		
        super.onPause();
        for (BackupTab tab : pagerAdapter.pages) {
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		for (BackupTab tab : pagerAdapter.pages) {
			tab.onResume();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (BackupTab tab : pagerAdapter.pages) {
			tab.onDestroy();
		}
		
		// Pairs with the registerActivity call in onStart.
		ActivityStack.unregisterActivity(this);
	}

	@Override
    protected void onStop() {
        super.onStop();
        for (BackupTab tab : pagerAdapter.pages) {
        }

    }

	@Override
	protected void onStart() {
		super.onStart();
		for (BackupTab tab : pagerAdapter.pages) {
			tab.onPause();
		}
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		for (BackupTab tab : pagerAdapter.pages) {
			// Each page receives the launch intent only after onCreate has finished building the
			// pager and its page list.
			tab.onNewIntent(getIntent());
		}
	}

	@Override
	public void onClick(View v) {
		// The header cases find the target page by type rather than by position. If no page of
		// that type exists, the loop ends and the click does nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tab_contact_backup:
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				if(pagerAdapter.pages.get(i) instanceof ContactBackupPanel) {
					backupPager.setCurrentItem(i);
					return;
				}
			}
			break;
		case R.id.tab_sms_backup:
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				if(pagerAdapter.pages.get(i) instanceof SmsBackupTab) {
					backupPager.setCurrentItem(i);
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null intent returns at once. A missing extra defaults to -1 and, like any value other than
	 * 1, leaves the pager where it is. Value 1 moves to the SMS page.
	 */
	private void selectTabFromIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		int tabIndex = intent.getIntExtra("tab_index", -1);
		switch (tabIndex) {
		case 1:
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				if(pagerAdapter.pages.get(i) instanceof SmsBackupTab) {
					backupPager.setCurrentItem(i);
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 0 builds the delete-backup confirmation; any other id is left to the base class.
		case 0:
			dialog = new YNAlertDialog.Builder(this)
					.setTitle(R.string.dialog_delete_sms_backup_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.dialog_delete_sms_content)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Toast.makeText(BackupActivity.this,
									R.string.delete_sms_backup_ing,
									Toast.LENGTH_SHORT).show();

							EmptyRequest req = new EmptyRequest();

							BackupActivity self = BackupActivity.this;
							HttpCallback<EmptyRequest, DecryptedResultResponse> cb = new DeleteBackupCallback();
							String accountParams = ApiRequests
									.getAccountParams();
							String phoneParams = ApiRequests.getPhoneParams();
							HttpRequest<EmptyRequest> request;

							// If either parameter string is empty, no request is sent. The
							// callback is called directly with a response that has a nonzero
							// status and no message, which it handles as a failure.
							if (TextUtils.isEmpty(accountParams)
									|| TextUtils.isEmpty(phoneParams)) {
								request = new HttpRequest<EmptyRequest>();
								request.setMessage(req);
								HttpResponse<DecryptedResultResponse> response = new HttpResponse<DecryptedResultResponse>();
								response.setStatusCode(7);
								cb.onResponse(request, response);
							} else {
								// The URL joins the account and phone query strings with '&' and
								// appends a fixed version parameter. The request carries no params
								// and is sent as a GET.
								String url = "https://api.messaging.example/services/message/deleteBackup?"
										+ accountParams
										+ "&"
										+ phoneParams
										+ "&v=0.0.1";
								request = new HttpRequest<EmptyRequest>(url);
								request.setParams((Object[]) null);
								request.setContentType("application/x-www-form-urlencoded");
								request.setMessage(req);
								request.setMethod("GET");
								HttpAsyncTask<EmptyRequest, DecryptedResultResponse> http = new HttpAsyncTask<EmptyRequest, DecryptedResultResponse>(
										self);
								// cb receives the outcome of the asynchronous request.
								http.setListener(cb);
								http.execute(request);
							}
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private final class DeleteBackupCallback implements
			HttpCallback<EmptyRequest, DecryptedResultResponse> {
		@Override
		public final void onResponse(HttpRequest<EmptyRequest> httpRequest,
				HttpResponse<DecryptedResultResponse> httpResponse) {
			DecryptedResultResponse message = httpResponse.getMessage();
			// Success needs both a zero transport status and a zero result code. The status is
			// tested first, so the result code is read only when the status is 0. This keeps the
			// message-less response built for missing parameters from being dereferenced.
			if (httpResponse.getStatusCode() == 0
					&& message.getResultCode() == 0) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(BackupActivity.this)
						.edit();
				// Removing these two keys clears the recorded time and count of the last SMS
				// backup.
				editor.remove("last_sms_backup_time");
				editor.remove("total_sms_backup_number");
				editor.commit();
				// onResume is posted through runOnUiThread so that it runs on the UI thread,
				// whichever thread delivers the callback. It calls onResume on every page so the
				// pages can show the cleared values.
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						onResume();
					}
				});
				// In the foreground the outcome is shown as a toast. Otherwise it is passed to the
				// settings API: true on success here, and false on the failure paths below.
				if (AccountUtils.isAppForeground()) {
					Toast.makeText(BackupActivity.this,
							R.string.delete_sms_backup_successed,
							Toast.LENGTH_SHORT).show();
				} else {
					((AppContext) BackupActivity.this.getApplicationContext())
							.getSettingsApi()
							.setEnabled(true);
				}
			} else {
				if (AccountUtils.isAppForeground()) {
					Toast.makeText(BackupActivity.this,
							R.string.delete_sms_backup_failed,
							Toast.LENGTH_SHORT).show();
				} else {
					((AppContext) BackupActivity.this.getApplicationContext())
							.getSettingsApi()
							.setEnabled(false);
				}
			}
		}

		@Override
		public final void onError(Exception exception, String message) {
			// A request error is handled the same way as a failed response.
			if (AccountUtils.isAppForeground()) {
				Toast.makeText(BackupActivity.this,
						R.string.delete_sms_backup_failed, Toast.LENGTH_SHORT)
						.show();
			} else {
				((AppContext) BackupActivity.this.getApplicationContext())
						.getSettingsApi()
						.setEnabled(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Positions outside the header list are ignored. With two headers, position 1 marks header
		// 1 and clears header 0. Position 0 marks header 0 and clears header 1, since there is no
		// header at -1.
		if (position < 0 || position >= tabViews.size()) {
			return;
		}
		tabViews.get(position).setSelected(true);
		if (position - 1 >= 0) {
			tabViews.get(position - 1).setSelected(false);
		}
		if (position + 1 < tabViews.size()) {
			tabViews.get(position + 1).setSelected(false);
		}
		// Position 0 colours the contact underline and label as the active pair and the SMS ones
		// as inactive. Any other position swaps the two.
		if(position == 0) {//左边第一页的情况
			contactLineView.setBackgroundColor(0xff3898f2);
			smsLineView.setBackgroundColor(0xffffffff);
			contactTabText.setTextColor(0xff3898f2);
			smsTabText.setTextColor(0xff929292);
		}else{//右边第二页的情况
			contactLineView.setBackgroundColor(0xffffffff);
			smsLineView.setBackgroundColor(0xff3898f2);
			contactTabText.setTextColor(0xff929292);
			smsTabText.setTextColor(0xff3898f2);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Header selection follows the same bounds check and neighbour clearing as onPageSelected,
		// but is driven by the AdapterView item listener.
		if (position < 0 || position >= tabViews.size()) {
			return;
		}
		tabViews.get(position).setSelected(true);
		if (position - 1 >= 0) {
			tabViews.get(position - 1).setSelected(false);
		}
		if (position + 1 < tabViews.size()) {
			tabViews.get(position + 1).setSelected(false);
		}
		if(position == 0) {//左边第一页的情况
			contactLineView.setBackgroundColor(0xff3898f2);
			smsLineView.setBackgroundColor(0xffffffff);
			contactTabText.setTextColor(0xff929292);
			smsTabText.setTextColor(0xff3898f2);
		}else{//右边第二页的情况
			contactLineView.setBackgroundColor(0xffffffff);
			smsLineView.setBackgroundColor(0xff3898f2);
			contactTabText.setTextColor(0xff3898f2);
			smsTabText.setTextColor(0xff929292);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
