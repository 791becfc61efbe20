/*
 * Keeps a weak reference to one ContactImageView per url, so a photo update can re-attach waiting
 * views to ImageLoader.
 */
package com.quararex.youni.wine.imageloader;

import com.quararex.youni.main.imageloader.ContactImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ContactImageRegistry {
    
    private HashMap<String, WeakReference<ContactImageView>> viewsByUrl;

    private static ContactImageRegistry instance;
    
    public static synchronized ContactImageRegistry getInstance() {
        if (instance==null) {
            instance = new ContactImageRegistry();
        }
        
        return instance;
    }
    
    private ContactImageRegistry() {
        viewsByUrl = new HashMap<String, WeakReference<ContactImageView>>();
    }

    public final void register(String url, ContactImageView view) {
        synchronized (viewsByUrl) {
            // put replaces any earlier view under the same url, so only the last one is kept.
            viewsByUrl.put(url, new WeakReference<ContactImageView>(view));
        }
    }
    
    public final void unregister(String url) {
        synchronized (viewsByUrl) {
            viewsByUrl.remove(url);
        }
    }
    
    public final void refreshViews(String url) {
        synchronized (viewsByUrl) {
            for (WeakReference<ContactImageView> view:viewsByUrl.values()) {
                // Cleared references are skipped but left in the map; a view is re-registered only
                // if its pendingUrl still equals url.
                if (view.get()==null) {
                    continue;
                }
                if (url.equals(view.get().pendingUrl)) {
                    ImageLoader.getInstance().registerView(view.get(), url);
                }
            }
        }
    }
}
