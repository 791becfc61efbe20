/*
 * Shows the details of an available update passed in the "update_info" extra and lets the user
 * install or dismiss it. When the update's zip of description pictures is already on disk, its
 * non-directory entries become ViewPager pages in sorted name order, with DotsView tracking the
 * current page. Otherwise the text description is shown, or a default layout if there is none. The
 * confirm button reads differently once the versioned APK exists, and for patch updates a line
 * contrasts patch and full size. Confirm hands the update to UpdateManager2.install, while back or
 * cancel hands it to UpdateManager2.cancel, and each logs an event.
 */
package com.quararex.youni.update;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.FileDownloader;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.widget.DotsView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 更新说明页
 *
 */
public class UpdateDescriptionActivity extends Activity implements OnClickListener {

	private UpdateInfo updateInfo;
	/**
	 * True when the versioned APK file already exists; it selects the button label and the "i" or
	 * "d" tag on every logged event.
	 */
	private boolean installed = false;
	private ViewPager viewPager;
	DotsView dotsView;
	private View tipsLayout;
	private View textTipsLayout;
	private View defaultLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_update_description);

		updateInfo = (UpdateInfo) getIntent().getSerializableExtra("update_info");
		// Without update info there is nothing to show, so the activity closes at once.
		if (updateInfo == null) {
			finish();
			return;
		}

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);

		defaultLayout = findViewById(R.id.default_layout);
		tipsLayout = findViewById(R.id.tips_layout);
		textTipsLayout = findViewById(R.id.text_tips_layout);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		dotsView = (DotsView) findViewById(R.id.dotsView);

		final String zipUrl = updateInfo.picTips;
		// Pictures come only from a zip already present in the update directory, where
		// UpdateChecker downloads it; a missing, unreadable or empty archive falls back to the
		// text tips.
		if (!TextUtils.isEmpty(zipUrl) && zipUrl.contains(".zip")) {
			String zipFileName = FileDownloader.getFileName(zipUrl);
			final File zipFile = new File(FileUtils.getUpdateDir(), zipFileName);
			if (zipFile.exists()) {
				final ArrayList<String> zipEntries = listZipEntries(zipFile);
				if (zipEntries != null && !zipEntries.isEmpty()) {
					Collections.sort(zipEntries);

					tipsLayout.setVisibility(View.VISIBLE);
					textTipsLayout.setVisibility(View.GONE);
					defaultLayout.setVisibility(View.GONE);

					viewPager.setAdapter(new ZipPagerAdapter(this, zipFile, zipEntries));
					// Keeps the dot indicator in step with the page the user swipes to.
					viewPager.setOnPageChangeListener(new OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}

						@Override
						public void onPageSelected(int index) {
							dotsView.setSelectedIndex(index);
						}
					});
					dotsView.setDots(zipEntries.size(), 0, 7, R.drawable.update_desc_icon_doat_normal, R.drawable.update_desc_icon_doat_pressed);
				} else {
					showTextTips();
				}
			} else {
				showTextTips();
			}
		} else {
			showTextTips();
		}

		// 如果已经下载，修改按钮文字
		File file = new File(FileUtils.getApkPath(updateInfo.versionName));
		// An existing APK takes priority, so the patch size line is not shown when the file is
		// already there.
		if (file.exists()) {
			installed = true;
			((TextView) findViewById(R.id.ok)).setText(getString(R.string.update_desc_install2));
		} else if (!TextUtils.isEmpty(updateInfo.patchUrl)) {
			String originUnit = "B";
			String patchUnit = "B";
			float originSizeF = updateInfo.sizeOriginal;
			float patchSizeF = updateInfo.sizePatch;
			// Each size is scaled at most twice, B to K to M, while it exceeds 1024: 3,500,000
			// bytes becomes 3417.97K, then 3.34M, printed as "3.3M".
			if (originSizeF > 1024) {
				originSizeF = originSizeF / 1024.0f;
				originUnit = "K";
			}
			if (originSizeF > 1024) {
				originSizeF = originSizeF / 1024.0f;
				originUnit = "M";
			}
			if (patchSizeF > 1024) {
				patchSizeF = patchSizeF / 1024.0f;
				patchUnit = "K";
			}
			if (patchSizeF > 1024) {
				patchSizeF = patchSizeF / 1024.0f;
				patchUnit = "M";
			}

			String originSize = String.format("%.1f%s", originSizeF, originUnit);
			String patchSize = String.format("%.1f%s", patchSizeF, patchUnit);
			String string = getString(R.string.update_incremental_update_tip, patchSize, originSize);
			SpannableStringBuilder ssb = new SpannableStringBuilder(string);
			// The spans find the two sizes by searching the formatted text; the patch size is
			// colored green and the original size is struck through.
			int patchIndex = string.indexOf(patchSize);
			int originIndex = string.indexOf(originSize);
			ssb.setSpan(new ForegroundColorSpan(0xff4dad1d), patchIndex, patchIndex + patchSize.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StrikethroughSpan(), originIndex, originIndex + originSize.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView tipsTextView = (TextView) findViewById(R.id.bottom_tip);
			tipsTextView.setText(ssb);
			tipsTextView.setVisibility(View.VISIBLE);
		}
		EventLogger.onEvent(getApplicationContext(), "update_d_show", installed ? "i" : "d");
	}

	/**
	 * With an empty description the default layout is shown, otherwise the text layout with the
	 * description; the picture layout is hidden in both cases.
	 */
	private void showTextTips() {
		// 没有文字说明时显示默认布局
		if (TextUtils.isEmpty(updateInfo.versionDesc)) {
			tipsLayout.setVisibility(View.GONE);
			textTipsLayout.setVisibility(View.GONE);
			defaultLayout.setVisibility(View.VISIBLE);
		} else {
			tipsLayout.setVisibility(View.GONE);
			textTipsLayout.setVisibility(View.VISIBLE);
			defaultLayout.setVisibility(View.GONE);

			TextView textView = (TextView) findViewById(R.id.textTv);
			textView.setText(updateInfo.versionDesc);
		}
	}

	/**
	 * Returns the sorted names of non-directory entries; on a read error it returns the names read
	 * so far, possibly none, and never null. Sorting is by string, so "10.png" comes before
	 * "2.png".
	 */
	private static ArrayList<String> listZipEntries(File zipFile) {
		ArrayList<String> zipEntries = new ArrayList<String>();
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					zipEntries.add(ze.getName());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(zipEntries);
		return zipEntries;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Installation is handed to the UpdateManager2 singleton and the page closes; the
			// event tag records whether the APK was already present.
			UpdateManager2.getInstance().install(updateInfo);
			finish();
			EventLogger.onEvent(getApplicationContext(), "update_d_c_install", installed ? "i" : "d");
			break;

		case R.id.cancel:
			cancelUpdate();
			EventLogger.onEvent(getApplicationContext(), "update_d_c_cancel", installed ? "i" : "d");
			break;
		}
	}

	/**
	 * Shared by the cancel button and the back key, so both notify UpdateManager2 before closing.
	 */
	private void cancelUpdate() {
		UpdateManager2.getInstance().cancel(updateInfo);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key release; after cancelling, the event is still passed on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelUpdate();
			EventLogger.onEvent(getApplicationContext(), "update_d_c_back", installed ? "i" : "d");
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Pages are built on demand, and each page decodes its picture straight from the zip, so no
	 * images are extracted to disk.
	 */
	static final class ZipPagerAdapter extends PagerAdapter {

		private ArrayList<String> entryNames;
		private File zipFile;
		private Context context;

		ZipPagerAdapter(Context context, File zipFile, ArrayList<String> entryNames) {
			this.context = context;
			this.zipFile = zipFile;
			this.entryNames = entryNames;
		}

		@Override
		public int getCount() {
			return entryNames == null ? 0 : entryNames.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the inflated view itself as the page key, so an identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object != null && object instanceof View) {
				container.removeView((View) object);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_update_desc, container, false);
			UpdateDescView updateDescView = (UpdateDescView) view.findViewById(R.id.descView);
			// Decoding happens each time a page is instantiated; a null result leaves the view
			// blank.
			Bitmap bitmap = loadBitmap(entryNames.get(position));
			updateDescView.setBitmap(bitmap);
			container.addView(view);
			return view;
		}

		/**
		 * Re-opens the archive and scans entries in stream order until the name matches, then
		 * decodes from the zip stream positioned at that entry. It returns null when the entry is
		 * missing or cannot be decoded, or when the file cannot be read.
		 */
		private Bitmap loadBitmap(String entryName) {
			ZipInputStream zin = null;
			Bitmap bitmap = null;
			try {
				zin = new ZipInputStream(new FileInputStream(zipFile));
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					if (!ze.isDirectory() && entryName.equals(ze.getName())) {
						bitmap = BitmapFactory.decodeStream(zin);
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (zin != null) {
					try {
						zin.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

	}
}
