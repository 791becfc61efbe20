package com.quararex.youni.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.backpicture.BackPictureAdapter;
import com.quararex.youni.modules.backpicture.BackPictureInfo;
import com.quararex.youni.modules.backpicture.PictureDownloader;
import com.quararex.youni.modules.backpicture.PictureIntents;
import com.quararex.youni.modules.backpicture.WallpaperRemote;
import com.quararex.youni.modules.backpicture.WallpaperStore;

import java.io.File;
import java.util.Arrays;

/**
 * The chat wallpapers to choose from for the number in the "number" extra ("default_wallpaper"
 * for every chat): the pictures the server offers (WallpaperRemote, kept by WallpaperStore) in a
 * grid. A tap downloads a picture that isn't here yet, else opens it in PictureCropActivity,
 * which sets it.
 */
public class BackPictureGridActivity extends Activity implements AdapterView.OnItemClickListener {

	private String number;
	private BackPictureAdapter adapter;

	/** PictureDownloader's progress: arg1 the picture's serverId, arg2 0-100, 200 done, 300 failed. */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				return;
			}
			if (msg.arg2 == 200 || msg.arg2 == 300) {
				BackPictureAdapter.downloadProgress.remove(msg.arg1);
				if (msg.arg2 == 300) {
					Toast.makeText(BackPictureGridActivity.this, R.string.back_picture_download_error,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				BackPictureAdapter.downloadProgress.put(msg.arg1, msg.arg2);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("number");
		if (TextUtils.isEmpty(number)) {
			number = "default_wallpaper";
		}
		adapter = new BackPictureAdapter(this, handler, WallpaperStore.loadUsage().get(number));
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		setContentView(grid);

		BackPictureInfo[] stored = WallpaperStore.readPictureList();
		if (stored != null) {
			adapter.updateItems(Arrays.asList(stored));
		}
		PictureDownloader.getInstance().setHandler(handler);
		// the server's list at most once a day (queryWallpapers gives null otherwise)
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		new Thread() {
			@Override
			public void run() {
				final BackPictureInfo[] fresh = WallpaperRemote.queryWallpapers(getApplicationContext(),
						dm.widthPixels, dm.heightPixels);
				if (fresh != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.updateItems(Arrays.asList(fresh));
						}
					});
				}
			}
		}.start();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BackPictureInfo item = (BackPictureInfo) adapter.getItem(position);
		if (!TextUtils.isEmpty(item.localOriginalPath) && new File(item.localOriginalPath).exists()) {
			PictureIntents.startCrop(this, number, Uri.fromFile(new File(item.localOriginalPath)), "grid");
			finish();
		} else if (item.source == BackPictureInfo.ImageSource.SERVER) {
			PictureDownloader.getInstance().queue(item);
		}
	}

	@Override
	protected void onDestroy() {
		PictureDownloader.getInstance().setHandler(null);
		adapter.release();
		super.onDestroy();
	}
}
