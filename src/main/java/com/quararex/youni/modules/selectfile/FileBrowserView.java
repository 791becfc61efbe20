/*
 * Builds the browser screen and walks the storage tree starting at FileUtils.getStoragePath. Each
 * opened folder gets a new FileAdapter. The parent's adapter, with its first visible row saved, is
 * pushed on adapterStack, so goUp restores it and its scroll position without listing the folder
 * again. goUp refuses at the root, which lets the back key and back button leave the screen
 * instead. Tapped files go to the FileSelectListener, and the scroll listener switches the current
 * adapter between fling and normal loading.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public final class FileBrowserView implements View.OnClickListener {
	private TextView titleView;
	private View rootView;
	private Context context;
	/**
	 * goUp compares currentPath with this by string equality, so the root is recognized only when
	 * the path string matches exactly.
	 */
	private static final String rootPath = FileUtils.getStoragePath();
	private String currentPath;
	private FileAdapter adapter;
	private ListView listView;
	/**
	 * Holds one adapter per level above the current folder; each push on entering a folder is
	 * matched by one pop in goUp, which runs only below the root.
	 */
	private Stack<FileAdapter> adapterStack;
	
	private FileUtils.FileSelectListener listener;

	public FileBrowserView(Context context2) {
		adapterStack = new Stack<FileAdapter>();
		context = context2;
		rootView = ((LayoutInflater) context2
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.file_browser, null);
		titleView = (TextView) rootView.findViewById(R.id.title);
		((Button) rootView.findViewById(R.id.back)).setOnClickListener(this);
		listView = (ListView) rootView.findViewById(R.id.filelist);
		listView.setOnScrollListener(scrollListener);
		// Loading the root here sets adapter and currentPath before any listener can fire.
		loadDirectory(rootPath);
		listView.setOnItemClickListener(itemClickListener);
	}

	public final View getView() {
		return rootView;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String path = (String) adapter.getItem(position);
			File file = new File(path);
			// An unreadable entry shows a toast with an icon beside the message instead of
			// opening.
			if (!file.canRead()) {
				Toast toast = null;

				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);

				ImageView imageView = new ImageView(context);
				TextView textView = new TextView(context);
				textView.setTextSize(16);
				textView.setText("很抱歉您的权限不足,无法读取文件内容!");
				toast = Toast.makeText(context, textView.getText().toString(),
						Toast.LENGTH_SHORT);
				imageView
						.setImageResource(android.R.drawable.ic_lock_idle_alarm);
				linearLayout.addView(imageView);
				linearLayout.addView(textView);

				toast.setView(linearLayout);
				toast.show();

			} else if (file.isDirectory()) {
				// Saving the first visible row lets goUp scroll back to the same place in this
				// folder.
				adapter
						.setSelectedPosition(listView.getFirstVisiblePosition());
				adapterStack.push(adapter);
				loadDirectory(path);
			} else {
				if (listener != null) {
					listener.onFileSelected(path);
				}
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling pauses thumbnail loading; touch scrolling and idle both load. On
			// reaching idle the list is redrawn, so rows drawn during the fling queue their
			// thumbnails.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				adapter.setScrolling(true);
			} else {
				adapter.setScrolling(false);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	// Lists directories first, then files, each group in sorted order
	private void loadDirectory(String path) {
		titleView.setText(path);
		ArrayList<String> list = new ArrayList<String>();
		File files = new File(path);
		File[] objects = files.listFiles();
		// listFiles returns null for an unreadable or non-directory path; an empty array then
		// shows an empty list.
		if (objects == null)
			objects = new File[0];
		currentPath = path;
		// Sorting once by path gives both passes below the same order within directories and
		// within files.
		Arrays.sort(objects);
		boolean flag = !path.equals(rootPath);
		for (int i = 0; i < objects.length; i++) {
			File f = objects[i];
			boolean isDir = f.isDirectory();
			if (isDir) {
				list.add(f.getPath());
			}
		}
		for (int i = 0; i < objects.length; i++) {
			File f = objects[i];
			boolean isDir = f.isDirectory();
			if (!isDir) {
				list.add(f.getPath());
			}
		}
		adapter = new FileAdapter(context, list);
		listView.setAdapter(adapter);
	}

	public final boolean goUp() {
		if (!rootPath.equals(currentPath)) {
			adapter = adapterStack.pop();
			listView.setAdapter(adapter);
			listView.setSelection(adapter.getSelectedPosition());
			// The title follows the parent of the old path; for example, /storage/a/b becomes
			// /storage/a.
			currentPath = new File(currentPath).getParent();
			titleView.setText(currentPath);
			return true;
		}
		return false;
	}

	public final void setListener(FileUtils.FileSelectListener listener) {
		this.listener = listener;
	}

	public final void release() {
		// Detaching first stops the list from calling getView on an adapter being released.
		listView.setAdapter(null);
		adapter.release();
		for (FileAdapter adapter : adapterStack) {
			adapter.release();
		}
		adapterStack.clear();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			// At the root the back button closes the screen with a slide animation; the back key
			// in FileBrowserActivity finishes without one.
			if (!goUp() && context instanceof Activity) {
				((Activity) context).finish();
				((Activity) context).overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			}
			break;
		default:
			break;
		}
	}
}
