/*
 * Backs a list of top background choices, each drawn from an app resource or from a server.
 * updateItems merges server records into the shared list by serverId and re-sorts it. getView
 * shows cached thumbnails and queues any missing ones on a worker thread. That worker hands each
 * path to a ThumbnailLoadTask, which downloads the file if needed, decodes it and puts it in
 * bitmapCache. The task then refreshes the list. The items list is locked while it is read or
 * changed from both threads, and loadingUrls keeps a path from being queued twice.
 */
package com.quararex.youni.modules.topbackground;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.attachment.transfer.progress.ProgressStore;
import com.quararex.youni.modules.selectfile.TaskQueueThread;
import com.quararex.youni.modules.selectfile.TaskQueueThread.Task;
import com.quararex.youni.modules.selectfile.TaskQueueThread.TaskCallback;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TopBackgroundAdapter extends BaseAdapter {
	private static final String TAG = TopBackgroundAdapter.class.getSimpleName();

	private ArrayList<TopBackgroundItem> items = new ArrayList<TopBackgroundItem>();
	
	private LayoutInflater inflater;
	private String currentPath;
	private Context context;
	private ProgressStore attachmentCache;
	
	BitmapCache bitmapCache = new BitmapCache();
	TaskQueueThread thumbLoader = new TaskQueueThread("thumb-loader");
	HashSet<String> loadingUrls = new HashSet<String>();

	/**
	 * Static, so it is shared by every adapter instance. A server id present here hides that
	 * item's download button.
	 */
	public static ConcurrentHashMap<Integer, Integer> pendingDownloads = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * Each adapter starts its own thumbnail loader thread when it is built.
	 */
	public TopBackgroundAdapter(Context context, String currentPath) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		thumbLoader.start();
		this.currentPath = currentPath;
		attachmentCache = new ProgressStore(context);
	}

	public final void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	/**
	 * A null list still re-sorts and refreshes the view.
	 */
	public final void updateItems(List<TopBackgroundItem> items) {
		if(items != null) {
			for(TopBackgroundItem item : items) {
				synchronized (this.items) {
					boolean isFounded = false;
					for (TopBackgroundItem it : this.items) {
						// An id of -1 never matches, so items without a server id are always added
						// unless their status is -1.
						if((item.serverId != -1)&&(it.serverId != -1)&&(item.serverId == it.serverId)) {
							// Status -1 deletes the entry and status 1 refreshes it in place,
							// while any other status leaves the existing entry unchanged. Removing
							// and then breaking at once keeps the iteration from continuing over a
							// changed list.
							if(item.serverStatus == -1){
								this.items.remove(it);
								isFounded = true;
							} else if (item.serverStatus == 1){
								it.source = item.source;
								it.serverOriginalUrl = item.serverOriginalUrl;
								it.serverOrder = item.serverOrder;
								it.serverThumbUrl = item.serverThumbUrl;
								it.screenWidth = item.screenWidth;
								it.screenHeight = item.screenHeight;
								it.serverTimestamp = item.serverTimestamp;
								// Paths are rebuilt from id and timestamp, so id 7 with timestamp
								// 1500 gives 7_1500_thumb.jpg and 7_1500_original.jpg. A new
								// timestamp therefore points to new files.
								it.localThumbPath = TopBackgroundStorage.topBackgroundDir
										+ File.separator + item.serverId + "_" + item.serverTimestamp + "_thumb.jpg";
								it.localOriginalPath = TopBackgroundStorage.topBackgroundDir
										+ File.separator + item.serverId + "_" + item.serverTimestamp + "_original.jpg";
								isFounded = true;
							} else {
								isFounded = true;
							}
							break;
						}
					}
					if((isFounded == false)&&(item.serverStatus != -1)&&(item.serverStatus != -1)){
						this.items.add(item);
					}
				}
			}
		}
		synchronized (this.items) {
			Collections.sort(this.items, new OrderComparator());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.top_background_list_item, null);
			holder = new ViewHolder();
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.top_background_list_item_picture);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.top_background_list_download_progressbar);
			holder.downloadText = (TextView) convertView
					.findViewById(R.id.top_background_list_download_text);
			holder.downloadLayout = (RelativeLayout) convertView
					.findViewById(R.id.top_background_list_download_layout);
			holder.usingMarker = (ImageView) convertView
					.findViewById(R.id.top_background_list_item_using);
			holder.itemRoot = (FrameLayout) convertView
					.findViewById(R.id.item_root);
			holder.downloadButton = (TextView) convertView
					.findViewById(R.id.top_background_list_item_download);
			convertView.setTag(holder);
		}
		TopBackgroundItem item = items.get(position);
		// Recycled views keep their old state, so both markers are hidden first and shown again
		// only where they apply.
		holder.usingMarker.setVisibility(View.GONE);
		holder.downloadButton.setVisibility(View.GONE);
		if(item.source == TopBackgroundItem.Source.RESOURCE) {
			if (currentPath != null && currentPath.equals(item.localOriginalPath + "")) {
				holder.usingMarker.setVisibility(View.VISIBLE);
			}
			if(item.resourceThumbId !=-1) {
				holder.thumbnailView.setImageResource(item.resourceThumbId);
			}
		} else if(item.source == TopBackgroundItem.Source.SERVER){
			if (currentPath != null && currentPath.equals(item.localOriginalPath)) {
				holder.usingMarker.setVisibility(View.VISIBLE);
			}
			if (item.localThumbPath != null) {
				Bitmap bitmap = bitmapCache.get(item.localThumbPath);
				if (bitmap != null ) {
					holder.thumbnailView.setImageBitmap(bitmap);
					// The download button is offered only once the thumbnail is shown, the
					// original file is missing and no download is pending for this server id.
					if(!TextUtils.isEmpty(item.localOriginalPath)
							&& !new File(item.localOriginalPath).exists()) {
						Integer pending = pendingDownloads.get(item.serverId);
						if(pending == null) {
							holder.downloadButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					holder.thumbnailView.setImageResource(R.drawable.top_background_loading);
					try {
						// A path stays in loadingUrls until its bitmap is cached, so a load that
						// yields null is never queued again.
						if (!loadingUrls.contains(item.localThumbPath)) {
							Task task = new Task();
							task.type = 3;
							task.payload = item.localThumbPath;
							task.callback = loadCallback;
							thumbLoader.enqueue(task);
							loadingUrls.add(item.localThumbPath);
						}
					} catch (OutOfMemoryError e) {
						bitmapCache.clear();
						e.printStackTrace();
					}
				}
			}
		} else {
			holder.thumbnailView.setImageResource(R.drawable.top_background_loading);
		}

		// With no current path, the first row is marked as the one in use.
		if(this.currentPath ==null && position == 0) {
			holder.usingMarker.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private final class ViewHolder {
		private TextView downloadText;
		private ImageView usingMarker;
		private ImageView thumbnailView;
		private ProgressBar progressBar;
		private RelativeLayout downloadLayout;
		private FrameLayout itemRoot;
		private TextView downloadButton;
	}

	/**
	 * Runs on the thumbLoader thread and only starts the AsyncTask, which does the file work.
	 */
	private TaskCallback loadCallback = new TaskCallback() {
		@Override
		public final void onTask(Task task) {
			try {
				String path = (String) task.payload;
				new ThumbnailLoadTask(path).execute();
			} catch (OutOfMemoryError e) {
				bitmapCache.clear();
				e.printStackTrace();
			}
		}
	};

	final class ThumbnailLoadTask extends AsyncTask {
		String path = null;

		@Override
		protected final Object doInBackground(Object... arg0) {
			return loadThumbnail();
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Bitmap bitmap = (Bitmap) result;
			// Results are dropped when the context is not an Activity.
			if (bitmap != null && context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// Once the loader is stopped, the decoded bitmap is recycled instead of
						// being cached.
						if (!thumbLoader.isStopped()) {
							bitmapCache.put(path, bitmap);
							notifyDataSetChanged();
							loadingUrls.remove(path);
						} else {
							bitmap.recycle();
						}
					}
				});
			}
		}

		public ThumbnailLoadTask(String path) {
			this.path = path;
		}

		/**
		 * Returns null when the thumbnail file is still absent after the download attempt. This
		 * happens when no item has this path or no thumbnail URL, or the download fails.
		 */
		private Bitmap loadThumbnail() {
			// If the thumbnail file is missing, download it from the server
			if(!new File(path).exists()) {
				String url = null;
				synchronized (items) {
					Iterator<?> iterator = items.iterator();
					while(iterator.hasNext()){
						TopBackgroundItem item = (TopBackgroundItem)iterator.next();
						// The scan does not stop at a match, so the last item with this path
						// supplies the URL.
						if(path.equals(item.localThumbPath)) {
							url = item.serverThumbUrl;
						}
					}
				}
				if(!TextUtils.isEmpty(url)) {
					try {
						TopBackgroundFetcher.downloadFile(url, path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if(!new File(path).exists()){
				return null;
			} else {
				return BitmapUtils2.decodeSampledBitmap(context, 16384, Uri.fromFile(new File(path)));
			}
		}
	}

}
