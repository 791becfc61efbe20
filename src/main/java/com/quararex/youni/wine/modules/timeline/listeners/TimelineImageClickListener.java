/*
 * Forwards image-grid taps to an ImageZoomAnimator: a single tap opens the zoom view at the tapped
 * position, and openImage passes the whole list through unchanged.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import com.quararex.youni.wine.imageloader.ImageLoader;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.modules.timeline.view.ImageZoomAnimator;
import com.quararex.youni.wine.widget.imageview.MultiImageView;

import java.util.ArrayList;

public final class TimelineImageClickListener implements MultiImageView.ImageGridListener {

	ImageZoomAnimator delegate;
	
	public TimelineImageClickListener(ImageZoomAnimator delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * position indexes both the images list and the grid's image views, so it must lie within the
	 * list's range or get throws IndexOutOfBoundsException.
	 */
	@Override
    public final void onClick(MultiImageView v, ArrayList<WineMedia> images, int position) {    		
		// thumbnail still pending in the loader: hand it off from the grid cell before opening
		if (ImageLoader.getInstance().getSubscribedUrls().contains(images.get(position).contentThumbnailUrl))
			v.getImageView(position).loadUrl(images.get(position).contentThumbnailUrl);
		delegate.openImageAt(v, images, position);
    }
    
	@Override
    public final void openImage(MultiImageView v, ArrayList<WineMedia> images) {
		delegate.openImage(v, images);
    }

}
