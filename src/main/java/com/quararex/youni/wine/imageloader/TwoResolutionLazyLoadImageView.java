package com.quararex.youni.wine.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

/**
 * Shows a low-resolution secondaryUrl while the high-resolution primaryUrl loads. Once the primary
 * image is shown, the secondary one never replaces it.
 */
public class TwoResolutionLazyLoadImageView extends BaseLazyLoadImageView {

	public String primaryUrl; //usually for higher resolution image
	public String secondaryUrl; //usually for lower resolution image
	
	public TwoResolutionLazyLoadImageView(Context context) {
		super(context);
	}

	public TwoResolutionLazyLoadImageView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final void showPlaceholder() {
		// The placeholder does not clear an already shown secondary bitmap, so loading the primary
		// image does not blank the view.
		if (secondaryUrl==null || !secondaryUrl.equals(loadedUrl)) {
			showDrawable(new ColorDrawable(Color.TRANSPARENT), null);
		}
	}
	
	public final void setUrls(String primaryUrl, String secondaryUrl) {
		this.primaryUrl = primaryUrl;
		this.secondaryUrl = secondaryUrl;
	}
	
	/**
	 * Lookup order is primary cache, secondary cache, primary file, then secondary file. Anything
	 * short of the primary image also schedules loadUrl(primaryUrl) when there is one. loadUrl throws
	 * if that url is empty.
	 */
	public final void loadUrls() {
		if (secondaryUrl==null && primaryUrl==null) {
			showPlaceholder();
		} else {
			Bitmap bitmap = primaryUrl==null ? null : MemoryCache.getInstance().getBitmap(primaryUrl);
			if (bitmap!=null) {
				showBitmap(bitmap, primaryUrl);
			} else {
				bitmap = secondaryUrl==null ? null : MemoryCache.getInstance().getBitmap(secondaryUrl);
				if (bitmap!=null) {
					showBitmap(bitmap, secondaryUrl);
					
					if (primaryUrl!=null) {
						loadUrl(primaryUrl);
					}
				} else {
					bitmap = primaryUrl==null ? null : ImageFiles.loadBitmap(primaryUrl);
					if (bitmap!=null) {
						showBitmap(bitmap, primaryUrl);
					} else {
						bitmap = secondaryUrl==null ? null : ImageFiles.loadBitmap(secondaryUrl);
						if (bitmap!=null) {
							showBitmap(bitmap, secondaryUrl);
							
							if (primaryUrl!=null) {
								loadUrl(primaryUrl);
							}
						} else {
							// Secondary is requested before primary. Because pendingUrl is
							// overwritten, pendingUrl ends up as primaryUrl when there is one.
							if (secondaryUrl!=null) {
								loadUrl(secondaryUrl);
							}
							
							if (primaryUrl!=null) {
								loadUrl(primaryUrl);
							}
						}
					}
				}
			}
		}
	}
	
	public void refresh() {
		if (secondaryUrl==null && primaryUrl==null) {
			showPlaceholder();
		} else {		
			if (secondaryUrl!=null) {
				loadUrl(secondaryUrl);
			}
			
			if (primaryUrl!=null) {
				loadUrl(primaryUrl);
			}
		}
	}
	
	@Override
	public final boolean offerBitmap(Bitmap bitmap, String url) {
		if (url.equals(primaryUrl)) {
			showBitmap(bitmap, url);
			return true;
		} else if (url.equals(secondaryUrl)) {
			if (primaryUrl==null || !primaryUrl.equals(loadedUrl)) { //high resolution bitmap has not shown
				showBitmap(bitmap, url);
			}
			return true;
		}
		return false;
	}
}
