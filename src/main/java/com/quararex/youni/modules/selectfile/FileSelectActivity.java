/*
 * Entry screen for picking a file by category. onCreate builds six rows from the file_row layout,
 * each with its own id, icon and label, stacks them with separators in the container, and sets
 * RESULT_CANCELED. Tapping images or video hands off to any app that answers ACTION_PICK for that
 * MIME type. APK, audio and document open FileGrouperActivity with a category code, and "other"
 * opens FileBrowserActivity. Any screen that returns non-null data has that data passed on as this
 * activity's own result, and this activity then closes.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact.ContactBackupRestore;

import java.util.List;

public class FileSelectActivity extends Activity implements View.OnClickListener{
	private final static String TAG = FileSelectActivity.class.getSimpleName();
	private View imageRow;
	private View videoRow;
	private View audioRow;
	private View apkRow;
	private View documentRow;
	private View otherRow;
	private ViewGroup container;
	/**
	 * Hidden in onCreate, and nothing else in this class shows it.
	 */
	private ViewGroup tip;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly, so the RESULT_CANCELED set in onCreate is what the caller
		// receives.
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_select);
		container = (ViewGroup) findViewById(R.id.container);
		tip = (ViewGroup) findViewById(R.id.tip);
		LayoutInflater inflater = LayoutInflater.from(this);
		{
			// Passing the container as parent without attaching keeps the row's layout params from
			// its XML; the later rows pass null, so the container gives them default params when
			// they are added.
			View root = inflater.inflate(R.layout.file_row, container, false);
			// The row id is also the switch key in onClick, so each row needs a distinct id.
			root.setId(R.id.category_image);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			// Category rows have no size, so the size field is hidden.
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_image);
			tv.setText(R.string.common_file_category_image);
			this.imageRow = root;
		}
		{
			View root = inflater.inflate(R.layout.file_row, container, false);
			root.setId(R.id.category_video);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_video);
			tv.setText(R.string.common_file_category_video);
			this.videoRow = root;
		}
		{
			View root = inflater.inflate(R.layout.file_row, null);
			root.setId(R.id.category_document);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_document);
			tv.setText(R.string.common_file_category_document);
			this.documentRow = root;
		}
		{
			View root = inflater.inflate(R.layout.file_row, null);
			root.setId(R.id.category_audio);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_audio);
			tv.setText(R.string.common_file_category_audio);
			this.audioRow = root;
		}
		{
			View root = inflater.inflate(R.layout.file_row, null);
			root.setId(R.id.category_apk);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_apk);
			tv.setText(R.string.common_file_category_apk);
			this.apkRow = root;
		}
		{
			View root = inflater.inflate(R.layout.file_row, null);
			root.setId(R.id.category_other);
			root.setBackgroundResource(R.drawable.common_list_item);
			ImageView ic = (ImageView) root.findViewById(R.id.fileicon);
			TextView tv = (TextView) root.findViewById(R.id.filetext);
			TextView tv2 = (TextView) root.findViewById(R.id.filesize);
			tv2.setVisibility(View.GONE);
			ic.setImageResource(R.drawable.file_category_icon_other);
			tv.setText(R.string.common_file_category_other);
			this.otherRow = root;
		}
		// On-screen order is image, video, document, audio, APK, other, each followed by a
		// separator view.
		container.addView(imageRow);
		View view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		container.addView(videoRow);
		view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		container.addView(documentRow);
		view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		
		container.addView(audioRow);
		view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		
		container.addView(apkRow);
		view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		
		container.addView(otherRow);
		view = new View(this);
		view.setBackgroundResource(R.drawable.list_seperator);
		container.addView(view);
		
		tip.setVisibility(View.GONE);

		documentRow.setOnClickListener(this);
		otherRow.setOnClickListener(this);
		imageRow.setOnClickListener(this);
		videoRow.setOnClickListener(this);
		audioRow.setOnClickListener(this);
		apkRow.setOnClickListener(this);
		((Button) findViewById(R.id.back)).setOnClickListener(this);
		// Set in advance so that leaving by the back key or back button reports a cancel to the
		// caller.
		setResult(Activity.RESULT_CANCELED);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.btn:
			// Each tap raises the int stored under xingkong_tip by one, reading 0 when it is
			// unset.
			int v = ContactBackupRestore.getIntPref(this, "xingkong_tip", 0);
			ContactBackupRestore.putIntPref(this, "xingkong_tip", v+1);
			break;
			
		case R.id.category_video:
		{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("video/*");
			// Checking for a handler first avoids the ActivityNotFoundException that
			// startActivityForResult throws when no app can pick; without one, a toast is shown
			// instead.
			List<ResolveInfo> rs = getPackageManager().queryIntentActivities(intent, 0);
			if (rs != null && rs.size() != 0) {
				startActivityForResult(intent, 0);
			}
			else Toast.makeText(this, R.string.no_available_app, Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.category_image:
		{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// Same check as video, for the image MIME type.
			List<ResolveInfo> rs = getPackageManager().queryIntentActivities(intent, 0);
			if (rs != null && rs.size() != 0) {
				startActivityForResult(intent, 0);
			}
			else Toast.makeText(this, R.string.no_available_app, Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.category_apk:
		{
			Intent intent = new Intent(this, FileGrouperActivity.class);
			// These codes match the ones FileAdapter maps to icons: 4 APK, 1 audio, 5 document.
			intent.putExtra("type", 4);
			startActivityForResult(intent, 0);
		}
			break;
		case R.id.category_audio:
		{
			Intent intent = new Intent(this, FileGrouperActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 0);
		}
			break;
		case R.id.category_document:
		{
			Intent intent = new Intent(this, FileGrouperActivity.class);
			intent.putExtra("type", 5);
			startActivityForResult(intent, 0);
		}
			break;
			
		case R.id.category_other:
		{
			// The browser takes no category and lists every file under the storage root.
			Intent intent = new Intent(this, FileBrowserActivity.class);
			startActivityForResult(intent, 0);
		}
		break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returned data is passed on unchanged, including the type extra when the browser sent
		// one. Null data, such as from a cancelled pick or the browser closing by back, keeps this
		// screen open.
		if (data != null) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		// Runs after every return from a child screen, whether or not data came back.
		System.gc();
	}
}
