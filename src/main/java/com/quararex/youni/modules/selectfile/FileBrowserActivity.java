/*
 * Full-screen file browser that returns the chosen file to its caller: FileBrowserView reports a
 * tapped file through onFileSelected, which sets RESULT_OK with the file's Uri and an int "type"
 * extra, then finishes.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;

public class FileBrowserActivity extends Activity implements FileUtils.FileSelectListener {
	private FileBrowserView browser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		browser = new FileBrowserView(this);
		browser.setListener(this);
		setContentView(browser.getView());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases every adapter the view created, stopping their loader threads.
		browser.release();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Leave only when already at the root directory
			if (!browser.goUp()) {
				FileBrowserActivity.this.finish();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
	
	@Override
	public final void onFileSelected(String filePath) {
		// The category code matches the one FileAdapter uses for icons, letting the caller tell
		// images, audio, APKs and documents apart.
		int fileType = FileUtils.getFileCategory(new File(filePath));
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(filePath)));
		intent.putExtra("type", fileType);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
