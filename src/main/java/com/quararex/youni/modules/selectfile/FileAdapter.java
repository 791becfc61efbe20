/*
 * Backs the file list: each row shows a path's name, a size for files only, and an icon chosen
 * from the category code that FileUtils.getFileCategory returns. Image and APK rows ask for a real
 * thumbnail. getView queues a task on thumbnailLoader with loadListener as its callback.
 * loadListener decodes the bitmap, then on the UI thread stores it in thumbnailCache and redraws
 * the list, so the next getView finds it cached. pendingPaths keeps a path from being queued
 * twice. setScrolling(true) clears the queue and that set, and release stops the loader and
 * empties the cache.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class FileAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> paths;
	/**
	 * Set by setScrolling from the browser's scroll listener; it decides which branch of getView
	 * runs.
	 */
	private boolean scrolling;

	ThumbnailCache thumbnailCache;
	TaskQueueThread thumbnailLoader;
	/**
	 * Paths queued for a thumbnail whose bitmap has not yet been delivered; getView checks it so a
	 * redraw does not queue the same file again. A path whose decode yields null stays here until
	 * setScrolling(true) clears the set.
	 */
	HashSet<String> pendingPaths;

	/**
	 * The first visible row, saved when the browser opens a subfolder and read back by goUp to
	 * restore the scroll position; it stays 0 otherwise.
	 */
	private int selectedPosition;

	private int folderIcon;
	private int audioIcon;
	private int videoIcon;
	private int imageIcon;
	private int documentIcon;
	private int apkIcon;
	private int defaultIcon;
	Context context;

	public FileAdapter(Context context, ArrayList<String> list) {
		scrolling = false;
		selectedPosition = 0;
		thumbnailCache = new ThumbnailCache();
		thumbnailLoader = new TaskQueueThread("icon-loader");
		pendingPaths = new HashSet<String>();
		this.context = context;
		paths = list;
		inflater = LayoutInflater.from(context);
		folderIcon = R.drawable.file_icon_folder;
		audioIcon = R.drawable.file_category_icon_audio;
		videoIcon = R.drawable.file_category_icon_video;
		defaultIcon = R.drawable.file_category_icon_document;
		imageIcon = R.drawable.file_category_icon_image;
		documentIcon = R.drawable.file_category_icon_document;
		apkIcon = R.drawable.file_category_icon_apk;

		// Each adapter starts its own loader thread here, which is why FileBrowserView releases
		// every adapter it created, current and stacked.
		thumbnailLoader.start();
	}
	
    // Runs on the loader thread; posts the decoded thumbnail back to the UI thread
    private TaskQueueThread.TaskCallback loadListener = new TaskQueueThread.TaskCallback() {
        @Override
        public final void onTask(TaskQueueThread.Task task) {
        	try {
        		// The payload is the path string set by getView; a file deleted since it was
        		// queued is skipped.
        		final String path = (String) task.payload;
        		if (new File(path).exists()) {
        			Bitmap bitmap = null;
        			// Type 4 reads the APK's icon and type 3 decodes a downsampled image; any
        			// other type leaves bitmap null, so nothing is posted.
        			if (task.type == 4) {
        				bitmap = FileUtils.loadApkIcon(context, path);
        			}
        			else if (task.type == 3) {
        				bitmap = BitmapUtils2.decodeSampledBitmap(context, 256 * 64, Uri.fromFile(new File(path)));
        			}
        			if (bitmap != null) {
        				// Posting back needs an Activity; with a plain Context the decoded bitmap
        				// is never delivered.
        				if (context instanceof Activity) {
        					final Bitmap bitmap2 = bitmap;
        					((Activity) context).runOnUiThread(new Runnable() {
        						public void run() {
        							// Once the loader reports stopped, the bitmap is recycled
        							// rather than cached.
        							if (!thumbnailLoader.isStopped()) {
        								thumbnailCache.putBitmap(path, bitmap2);
        								// The redraw makes getView run again for visible rows,
        								// which now find the bitmap; removing the path lets it be
        								// queued again if the cache no longer holds it.
        								notifyDataSetChanged();
        								pendingPaths.remove(path);
        							} else {
        								bitmap2.recycle();
        							}
        						}
        					});
        				}
        			}
        		}
        	}
        	catch (OutOfMemoryError e) {
        		// Running out of memory empties the cache to free bitmaps; this task's thumbnail
        		// is lost and its path stays pending.
        		thumbnailCache.clear();
        		e.printStackTrace();
        	}
        }
    };

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	/**
	 * Keeps a row's three child views in the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView nameView;
		public TextView sizeView;
		public ImageView iconView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when the list offers no recycled view; otherwise the holder
		// stored in its tag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_row, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.filetext);
			holder.sizeView = (TextView) convertView.findViewById(R.id.filesize);
			holder.iconView = (ImageView) convertView.findViewById(R.id.fileicon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String path = paths.get(position);
		File f = new File(path);
		String name = f.getName();
		String size = FileUtils.getFormattedSize(f);
		holder.nameView.setText(name);
		holder.sizeView.setText(size);
		// Size is hidden for directories and shown again for files; because rows are recycled,
		// both states must be set on every call.
		holder.sizeView.setVisibility(View.GONE);
		if (f.isDirectory()) {
			holder.iconView.setImageResource(folderIcon);
		} else {
			holder.sizeView.setVisibility(View.VISIBLE);
			try {
				// The default icon is set first so a recycled row never keeps another file's
				// image; a category icon or cached bitmap then replaces it.
				holder.iconView.setImageResource(defaultIcon);
				if (!scrolling) {
					int type = FileUtils.getFileCategory(f);
					String file = f.getPath();
					Bitmap bitmap = thumbnailCache.getBitmap(f.getPath());
					// Category codes are 1 audio, 2 video, 3 image, 4 APK and 5 document; any
					// other value keeps the default icon.
					if (type == 1) {
						holder.iconView.setImageResource(audioIcon);
					} else if (type == 2) {
						holder.iconView.setImageResource(videoIcon);
					} else if (type == 5) {
						holder.iconView.setImageResource(documentIcon);
					} else if (type == 3) {
						// The generic image icon shows until the thumbnail arrives; a cache miss
						// queues one decode task unless the path is already pending.
						holder.iconView.setImageResource(imageIcon);
						{
							if (bitmap != null) {
								holder.iconView.setImageBitmap(bitmap);
							} else {
								if (!pendingPaths.contains(file)) {
									TaskQueueThread.Task task = new TaskQueueThread.Task();
									task.type = 3;
									task.payload = file;
									task.callback = loadListener;
									thumbnailLoader.enqueue(task);
									pendingPaths.add(file);
								}
							}
						}
					} else if (type == 4) {
						// Same flow as images, but task type 4 makes loadListener read the APK's
						// icon.
						holder.iconView.setImageResource(apkIcon);
						{
							if (bitmap != null) {
								holder.iconView.setImageBitmap(bitmap);
							} else {
								if (!pendingPaths.contains(file)) {
									TaskQueueThread.Task task = new TaskQueueThread.Task();
									task.type = 4;
									task.payload = file;
									task.callback = loadListener;
									thumbnailLoader.enqueue(task);
									pendingPaths.add(file);
								}
							}
						}
					}
				}
				else {
					// While flinging only cached thumbnails are shown, nothing new is queued
					int type = FileUtils.getFileCategory(f);
					String file = f.getPath();
					Bitmap bitmap = thumbnailCache.getBitmap(file);
					if (type == 1) {
						holder.iconView.setImageResource(audioIcon);
					} else if (type == 2) {
						holder.iconView.setImageResource(videoIcon);
					} else if (type == 5) {
						holder.iconView.setImageResource(documentIcon);
					} else if (type == 3) {
						if (bitmap != null) holder.iconView.setImageBitmap(bitmap);
						else holder.iconView.setImageResource(imageIcon);
					} else if (type == 4) {
						if (bitmap != null) holder.iconView.setImageBitmap(bitmap);
						else holder.iconView.setImageResource(apkIcon);
					}
					
				}
			}
			catch (OutOfMemoryError e) {
				thumbnailCache.clear();
        		e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Starting a fling clears the loader and the pending set, so those rows queue again the next
	 * time getView runs while not scrolling.
	 */
	public final void setScrolling(boolean state) {
		scrolling = state;
		if (scrolling) {
			thumbnailLoader.clear();
			pendingPaths.clear();
		}
	}

	/**
	 * Out-of-range positions are ignored; for example, 5 on a 3-item list keeps the old value.
	 */
	public final void setSelectedPosition(int position) {
		if ((position >= 0) && (position < paths.size()))
			selectedPosition = position;
	}

	public final int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Stops the loader thread and empties the cache; FileBrowserView calls it for the shown
	 * adapter and every stacked one.
	 */
	public final void release() {
		if (thumbnailLoader != null)
			thumbnailLoader.quit();
		if (thumbnailCache != null) {
			thumbnailCache.clear();
		}
	}
}
