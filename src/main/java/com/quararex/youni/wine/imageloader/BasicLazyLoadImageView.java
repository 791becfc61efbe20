package com.quararex.youni.wine.imageloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quararex.youni.R;

/**
 * Single-url view with an optional placeholder resource. When a BitmapProvider is set, its bitmap
 * replaces whatever the loader delivers.
 */
public class BasicLazyLoadImageView extends BaseLazyLoadImageView {
    private int placeholderResId;
    private BitmapProvider bitmapProvider;

    public BasicLazyLoadImageView(Context context) {
        super(context);
    }

    public BasicLazyLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyLoadImageView);
        // A value of 0 means no placeholder resource is set, and showPlaceholder then uses a
        // transparent drawable.
        placeholderResId = a.getResourceId(0, 0);
        a.recycle();
    }
    
    @Override
    public final void showPlaceholder() {
        if (placeholderResId==0) {
            showDrawable(new ColorDrawable(Color.TRANSPARENT), null);
        } else {
            showDrawable(getResources().getDrawable(placeholderResId), null);
        }
    }

    public static interface BitmapProvider {
        Bitmap provide();
    }

    public final void setPlaceholderResId(int id) {
        placeholderResId = id;
    }

    /**
     * Only load cached bitmap, and never use downloader.
     * The $url can be NULL, that means to clear all current content.
     */
    public final void loadCached(String url) {
        if (TextUtils.isEmpty(url)) {
            showPlaceholder();
        } else {
            Bitmap bitmap = MemoryCache.getInstance().getBitmap(url);
            if (bitmap!=null) {
                // pendingUrl is set but loadedUrl is not, because the bitmap is shown through
                // showDrawable without a url. A later loadUrl for the same url therefore still
                // goes through the loader.
                showDrawable(new BitmapDrawable(getResources(), bitmap), null);
                pendingUrl = url;
            } else {
                bitmap = ImageFiles.loadBitmap(url);
                if (bitmap!=null) {
                    // A bitmap decoded from disk is put into the memory cache so the next call
                    // finds it there without reading the file. Unlike putBitmap, this does not
                    // track the bitmap for recycleAll.
                    MemoryCache.getInstance().put(url, bitmap);
                    
                    showDrawable(new BitmapDrawable(getResources(), bitmap), null);
                    pendingUrl = url;
                } else {
                    showPlaceholder();
                }
            }
        }
    }

    /**
     * autoload adds the url to the loader's subscribed set and false removes it. The set is
     * updated before the empty-url check, so a null or empty url is also added or removed.
     */
    private void updateSubscription(String url, boolean autoload) {
        if (autoload){
            ImageLoader.getInstance().getSubscribedUrls().add(url);
        } else {
            ImageLoader.getInstance().getSubscribedUrls().remove(url);
        }
        
        if (TextUtils.isEmpty(url)) {
            showPlaceholder();
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Add the $url to subscribed set, and then load the image.
     */
    public final void subscribe(String url) {
        updateSubscription(url, true);
    }

    /**
     * The $url can be NULL, that means to clear all current content.
     */
    @Override
    public final void loadUrl(String url) {
        updateSubscription(url, false);
    }

    @Override
    public final boolean offerBitmap(Bitmap bitmap, String url) {
        // Only the url this view last requested is accepted. Deliveries for earlier urls are
        // refused, so the loader can recycle those bitmaps.
        if (url.equals(pendingUrl)) {
            if (bitmapProvider!=null) {
                bitmap = bitmapProvider.provide();
            }
            showBitmap(bitmap, url);
            return true;
        }
        return false;
    }
}
