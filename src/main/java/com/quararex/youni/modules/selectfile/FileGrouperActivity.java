package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import java.io.File;

/**
 * Screen listing the files of one category (the "type" extra: FileUtils.FILE_CATEGORY_*) found on
 * the storage; returns the picked one to the caller as RESULT_OK with the file URI as data and
 * the category under "type".
 */
public class FileGrouperActivity extends Activity implements FileUtils.FileSelectListener {
	private FileGroupView grouper;
	private int category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		category = getIntent().getIntExtra("type", FileUtils.FILE_CATEGORY_OTHER);
		grouper = new FileGroupView(this, category);
		grouper.setListener(this);
		setContentView(grouper.doWork());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the view's scan thread.
		grouper.release();
	}

	@Override
	public final void onFileSelected(String filePath) {
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(filePath)));
		intent.putExtra("type", category);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
