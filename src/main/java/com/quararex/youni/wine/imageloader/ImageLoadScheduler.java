package com.quararex.youni.wine.imageloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.quararex.youni.AppContext;
import com.quararex.youni.wine.imageloader.task.CachedFileTask;
import com.quararex.youni.wine.imageloader.task.ContactPhotoTask;
import com.quararex.youni.wine.imageloader.task.GroupAvatarTask;
import com.quararex.youni.wine.imageloader.task.NetworkImageTask;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class ImageLoadScheduler {
	private final ThreadPoolExecutor executor;
	private final ThreadPoolExecutor localExecutor;
	/**
	 * Keyed by url. An entry whose task was collected or has finished counts as absent, and a new
	 * load for that url overwrites it.
	 */
	private final ConcurrentHashMap<String, WeakReference<ImageLoadTask>> pendingTasks;
	
	Handler handler;
	
	public ImageLoadScheduler(Handler handler) {
		this.handler = handler;
		
		this.executor = ThreadPools.createNetworkPool();
		this.localExecutor = ThreadPools.createLocalPool();
		
		this.pendingTasks = new ConcurrentHashMap<String, WeakReference<ImageLoadTask>>();
	}

	public final void load(String url) {
		boolean taskPending;
		if (!pendingTasks.containsKey(url)) {
			taskPending = false;
		} else {
			ImageLoadTask task = pendingTasks.get(url).get();
			taskPending = (task == null || task.isFinished()) ? false : true;
		}
		
		if (!taskPending) {
			Uri uri = Uri.parse(url);
			ImageLoadTask task = null;
			String scheme = uri.getScheme();
			// A scheme-less url is handed to CachedFileTask, which loads it through ImageFiles
			// without using the network.
			if (scheme == null) {
				task = new CachedFileTask(handler, url);
				localExecutor.execute(task);
			} else if (scheme.equals("photo")) {
				String authority = uri.getHost();
				if (authority.equals("contact")) {
					// The last path segment must parse as a long; otherwise NumberFormatException
					// propagates out of load.
					long contactId = Long.parseLong(uri.getLastPathSegment());
					task = new ContactPhotoTask(handler, url, contactId);
				} else if (authority.equals("group")) {
					task = new GroupAvatarTask(handler, url);
				}
				if (task != null) {
					try {
						executor.execute(task);
					} catch (RejectedExecutionException e) {
						// A rejected task is not recorded, so a later load for the same url tries
						// again.
						task = null;
					}
				}
			} else if (scheme.equals("http")) {
				if (ImageFiles.exists(url)) {
					task = new CachedFileTask(handler, url);					
					localExecutor.execute(task);
				} else {
					ImageLoader load = ImageLoader.getInstance();
					boolean loadImage = true;
					// The Wi-Fi check applies only to subscribed urls in wifi-only mode. Any other
					// url downloads on any network, and a subscribed one with no active network
					// gets no task.
					if (load.isWifiOnly() && load.getSubscribedUrls().contains(url)) {
						ConnectivityManager connectivity = (ConnectivityManager) 
							AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = connectivity.getActiveNetworkInfo();
						loadImage = (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
					}
					
					if (loadImage) {
						task = new NetworkImageTask(handler, url);
						try {
							executor.execute(task);
						} catch (RejectedExecutionException e) {
							task = null;
						}
					}
				}
			}
			if (task != null) {
				pendingTasks.put(url, new WeakReference<ImageLoadTask>(task));
			}
		}
	}
	
	/**
	 * Cancels every task still reachable; entries stay in the map.
	 */
	public final void cancelAll() {
		Collection<WeakReference<ImageLoadTask>> collection = pendingTasks.values();
		Iterator<WeakReference<ImageLoadTask>> iter = collection.iterator();
		while (iter.hasNext()) {
			WeakReference<ImageLoadTask> ref = iter.next();
			ImageLoadTask task = ref.get();
			if (task != null) {
				task.cancel();
			}
		}
	}
}
