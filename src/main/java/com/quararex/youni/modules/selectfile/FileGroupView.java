/*
 * Builds a list screen of files in one category and fills it from a background thread that walks
 * directories breadth-first. The constructor seeds a FIFO directory queue and starts ScanThread.
 * Each pass lists one directory, queues its subdirectories and posts the matching file paths to
 * the handler, which appends them to paths on the UI thread. The scan parks once more than ten
 * results lie past the last visible row, and scrolling to the bottom unparks it a second later.
 * When the queue runs dry the thread quits and the loading footer goes away; release() stops the
 * thread and detaches the adapter.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileGroupView implements View.OnClickListener {

	private static final String TAG = FileGroupView.class.getSimpleName();
	private static final String storageRoot = FileUtils.getStoragePath();

	private int category;
	private Context context;
	private LayoutInflater inflater;
	private View rootView;
	private View loadingFooter;
	private ProgressBar progressBar;
	private ListView listView;
	private FileAdapter adapter;
	/**
	 * Appended only on the UI thread by MSG_ADD_PATHS; item clicks index it by list position.
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * Directories still to list, shared with ScanThread; taking from the head while adding
	 * subdirectories at the tail gives breadth-first order.
	 */
	private ConcurrentLinkedQueue<String> pendingDirs = new ConcurrentLinkedQueue<String>();

	/**
	 * Index just past the last visible row, written by onScroll and read by ScanThread to decide
	 * when to park.
	 */
	private int lastVisibleIndex = 0;
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling marks the adapter as scrolling; touch scrolling and idle clear it, and
			// reaching idle also refreshes the list.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				adapter.setScrolling(true);
			} else {
				adapter.setScrolling(false);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible 20 with 10 rows shown gives 30; with 30 items in total,
			// footer included, the bottom is reached.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
			// Reaching the end of the list resumes the parked scan thread
			if (lastVisibleIndex == totalItemCount) {
				if (null != scanThread) {
					// The unpark goes through the handler one second later on the UI thread; after
					// release() the handler drops it because scanThread is null.
					handler.sendEmptyMessageDelayed(MSG_UNPARK_THREAD, 1000);
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The loading footer row has no entry in paths, so clicks on it are ignored.
			if (view.getId() == R.id.file_loading) {
				return;
			}
			String path = paths.get(position);
			File file = new File(path);
			// Unreadable files never reach the listener; a toast with an icon and a fixed message
			// is shown instead.
			if (file.canRead()) {
				if (null != listener) {
					listener.onFileSelected(path);
				}
			} else {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				ImageView image = new ImageView(context);
				TextView text = new TextView(context);
				text.setTextSize(16);
				text.setText("很抱歉您的权限不足,无法读取文件内容!");
				Toast toast = Toast.makeText(context, text.getText().toString(),
						Toast.LENGTH_SHORT);
				image.setImageResource(android.R.drawable.ic_lock_idle_alarm);
				layout.addView(image);
				layout.addView(text);
				toast.setView(layout);
				toast.show();
			}
		}
	};

	private static final int MSG_ADD_PATHS = 1;
	private static final int MSG_HIDE_LOADING = 2;
	private static final int MSG_UNPARK_THREAD = 3;

	private ScanThread scanThread;
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// Messages still queued after release() nulls scanThread are dropped, so nothing is
			// added to a detached list.
			if (null == scanThread) {
				return;
			}

			switch (msg.what) {
			case MSG_ADD_PATHS:
				@SuppressWarnings("unchecked")
				ArrayList<String> pendingPaths = (ArrayList<String>) msg.obj;
				paths.addAll(pendingPaths);
				adapter.notifyDataSetChanged();
				break;

			case MSG_HIDE_LOADING:
				listView.removeFooterView(loadingFooter);
				progressBar.setIndeterminate(false);
				progressBar.setVisibility(View.GONE);
				break;

			case MSG_UNPARK_THREAD:
				scanThread.unpark();
				break;
			}
		}
	};

	public FileGroupView(Context context, int category) {
		this.context = context;
		this.category = category;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.file_grouper, null);
		loadingFooter = inflater.inflate(R.layout.file_row_loading, null);
		progressBar = (ProgressBar) loadingFooter
				.findViewById(R.id.progressBar1);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		TextView title = (TextView) rootView.findViewById(R.id.title);

		// Categories other than document, music and APK keep the title from the layout.
		if (this.category == FileUtils.FILE_CATEGORY_DOCUMENT) {
			title.setText(R.string.common_file_category_document);
		} else if (this.category == FileUtils.FILE_CATEGORY_MUSIC) {
			title.setText(R.string.common_file_category_audio);
		} else if (this.category == FileUtils.FILE_CATEGORY_APK) {
			title.setText(R.string.common_file_category_apk);
		}

		adapter = new FileAdapter(this.context, paths);
		listView = (ListView) rootView.findViewById(R.id.filelist);
		// The footer stays until the scan ends (MSG_HIDE_LOADING) or release() removes it.
		listView.addFooterView(loadingFooter);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);

		// Scanning starts at construction from the storage root and one fixed extra directory; a
		// missing directory is skipped by the isDirectory check.
		this.pendingDirs.add(FileGroupView.storageRoot);
		this.pendingDirs.add("/data/HWUserData");

		scanThread = new ScanThread();
		scanThread.start();
	}

	public final View doWork() {
		return this.rootView;
	}

	/**
	 * Quits the scan and nulls scanThread before tearing down views, so late handler messages are
	 * ignored.
	 */
	public final void release() {
		if (null != this.scanThread) {
			this.scanThread.quit();
			this.scanThread = null;
		}

		this.listView.removeFooterView(this.loadingFooter);
		this.progressBar.setIndeterminate(false);
		this.progressBar.setVisibility(View.GONE);

		loadingFooter = null;
		listView.setAdapter(null);
		adapter.release();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			// Back closes the screen only when the view was built with an Activity context.
			if (this.context instanceof Activity) {
				((Activity) context).finish();
			}
			break;
		}
	}

	private FileUtils.FileSelectListener listener;

	public final void setListener(FileUtils.FileSelectListener listener) {
		this.listener = listener;
	}

	// Walks the directory queue breadth-first, collecting files of the chosen category
	private final class ScanThread extends WorkerThread {

		@Override
		public final void doWork() {
			try {
				// One directory per pass, called repeatedly by WorkerThread.run; an empty queue
				// makes remove() throw, which ends the scan below.
				String path = pendingDirs.remove();
				File file = new File(path);
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					// listFiles returns null when a directory can't be listed, so such a directory
					// adds nothing.
					if (files != null) {
						ArrayList<String> pendingPaths = new ArrayList<String>();
						for (int i = 0; i < files.length; ++i) {
							File f = files[i];
							String p = f.getPath();
							if (f.isDirectory()) {
								pendingDirs.add(p);
							} else {
								int fc = FileUtils.getFileCategory(f);
								if (fc == category) {
									pendingPaths.add(p);
								}
							}
						}

						// A batch is posted for every listed directory, even an empty one.
						handler.obtainMessage(MSG_ADD_PATHS, pendingPaths)
								.sendToTarget();

						// Enough results ahead of the visible rows: wait for scrolling
						if (paths.size() - lastVisibleIndex > 10) {
							this.park();
						}
					}
				}
			} catch (NoSuchElementException e) {
				// Queue exhausted: stop the run loop and hide the loading footer on the UI thread.
				quit();
				handler.sendEmptyMessage(MSG_HIDE_LOADING);
			}
		}
	}

}
