/*
 * Coordinates lazy image loading. loadInto serves a view from MemoryCache, directly or through a
 * redirect, or else registers the view weakly under the url, shows its placeholder and asks
 * ImageLoadScheduler to load it. Decoded bitmaps come back as message 1000 on the handler, and
 * handleMessage offers each one to the views registered for its url, caching it if one accepts.
 * The constructor also registers a ContactChangeReceiver sharing the same scheduler, which release
 * unregisters while clearing all state.
 */
package com.quararex.youni.wine.imageloader;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.quararex.youni.AppContext;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.wine.modules.notification.NotificationHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageLoader implements Handler.Callback {

	private static ImageLoader instance = null;

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * Keyed by the url a view asks for; the value is the url whose cached bitmap may stand in for
	 * it.
	 */
	private HashMap<String, String> redirects;
	private HashSet<String> subscribedUrls;
	private boolean wifiOnly;

	private MemoryCache memoryCache;
	private HashMap<String, HashSet<WeakReference<BaseLazyLoadImageView>>> viewsByUrl;

	Handler handler;
	ImageLoadScheduler scheduler;

	ContactChangeReceiver contactReceiver;

	private ImageLoader() {
		redirects = new HashMap<String, String>();
		subscribedUrls = new HashSet<String>();

		String notificationSettings = NotificationHelper.getNotificationSettings();
		try {
			JSONObject json = new JSONObject(notificationSettings);
			// A missing key or unparsable settings both leave wifiOnly false.
			wifiOnly = json.optBoolean("wineEnableWifiOnly", false);
		} catch (JSONException e) {
			wifiOnly = false;
		}

		memoryCache = MemoryCache.getInstance();
		viewsByUrl = new HashMap<String, HashSet<WeakReference<BaseLazyLoadImageView>>>();

		// The handler uses the looper of the thread that first calls getInstance, so handleMessage
		// runs on that thread.
		handler = new Handler(this);
		scheduler = new ImageLoadScheduler(handler);

		contactReceiver = new ContactChangeReceiver(scheduler);
		IntentFilter filter = new IntentFilter("com.quararex.youni.action.FRIEND_LIST_CHANGED");
		filter.addAction("com.youni.muc.ROOM_CHANGE");
		filter.setPriority(Integer.MAX_VALUE);
		AppContextHolder.getContext().registerReceiver(contactReceiver, filter);
	}

	public final void addRedirect(String srcUrl, String destUrl) {
		// Stored reversed: redirect(url, realUrl) maps realUrl to url, so loadInto(realUrl) can
		// show the bitmap cached under url.
		redirects.put(destUrl, srcUrl);
	}
	
	public final void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	public final void registerView(BaseLazyLoadImageView view, String url) {
		synchronized (viewsByUrl) {
			if (viewsByUrl.containsKey(url)) {
				HashSet<WeakReference<BaseLazyLoadImageView>> views = viewsByUrl.get(url);
				boolean exists = false;
				// Pruning cleared references stops at the first match, so entries after it stay
				// until a later scan.
				for (Iterator<WeakReference<BaseLazyLoadImageView>> i = views.iterator(); i.hasNext();) {
					BaseLazyLoadImageView v = i.next().get();
					if (v == null) {
						i.remove();
					} else {
						if (view == v) {
							exists = true;
							break;
						}
					}
				}
				if (!exists) {
					views.add(new WeakReference<BaseLazyLoadImageView>(view));
				}

			} else {
				HashSet<WeakReference<BaseLazyLoadImageView>> views = new HashSet<WeakReference<BaseLazyLoadImageView>>();
				views.add(new WeakReference<BaseLazyLoadImageView>(view));
				viewsByUrl.put(url, views);
			}
		}
	}

	public final void loadInto(BaseLazyLoadImageView view, String url) {
		Bitmap bitmap = memoryCache.getBitmap(url);
		if (bitmap == null && redirects.containsKey(url)) {
			String localUrl = redirects.get(url);
			bitmap = memoryCache.getBitmap(localUrl);
			if (bitmap != null && bitmap.isRecycled()) {
				memoryCache.remove(localUrl);
				bitmap = null;
			}
		}

		boolean processed = false;
		if (bitmap != null) {
			processed = true;
			// showBitmap records the requested url as loaded, not the redirect target.
			view.showBitmap(bitmap, url);
		}

		if (!processed) {
		    registerView(view, url);
		    view.showPlaceholder();
	        scheduler.load(url);
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean processed = false;

        switch (msg.what) {
        case 1000:
            Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null && !bitmap.isRecycled()) {
                Bundle data = msg.getData();
                String url = data.getString("url");
                boolean offered = false;

                synchronized (viewsByUrl) {
                    if (viewsByUrl.containsKey(url)) {
                        HashSet<WeakReference<BaseLazyLoadImageView>> views = viewsByUrl.get(url);
                        for (Iterator<WeakReference<BaseLazyLoadImageView>> i = views.iterator(); i.hasNext();) {
                            BaseLazyLoadImageView view = i.next().get();
                            if (view != null) {
                                if (view.offerBitmap(bitmap, url)) {
                                    offered = true;
                                }
                            }
                            // Every registration for the url is consumed whether or not its view
                            // accepted, so a view must register again, through loadInto or
                            // refreshViews, to receive a later bitmap.
                            i.remove();
                        }
                    }
                }

                // If no live view accepted, nothing holds the bitmap, so it is recycled instead of
                // cached.
                if (offered) {
                    memoryCache.putBitmap(url, bitmap);
                } else {
                    bitmap.recycle();
                }
            }

            processed = true;

            break;
        }

        return processed;
    }

	public final void release() {
		try {
			// Exceptions are swallowed so release also completes when the receiver is not
			// registered.
			AppContextHolder.getContext().unregisterReceiver(contactReceiver);
		} catch (Exception ignored) {
		}
		subscribedUrls.clear();

		memoryCache.recycleAll();
		scheduler.cancelAll();
		viewsByUrl.clear();
		redirects.clear();
	}

	public final static void redirect(String url, String realUrl) {
		// In the remote process the redirect is forwarded to the UI process over uiService, and it
		// is dropped when that service is not yet set.
		if (AppContext.getInstance().isRemoteProcess()) {
			if (YouniService.uiService != null) {
				try {
					YouniService.uiService.addRedirect(url, realUrl);
				} catch (RemoteException e) {
                    e.printStackTrace();
				}
			}
		} else {
			ImageLoader.getInstance().addRedirect(url, realUrl);
		}
	}
	
    public final HashSet<String> getSubscribedUrls() {
        return subscribedUrls;
    }
    
    public final boolean isWifiOnly() {
        return wifiOnly;
    }
}
