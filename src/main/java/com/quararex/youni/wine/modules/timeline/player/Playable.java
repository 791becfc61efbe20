/*
 * Contract for a view that exposes a lazily loaded thumbnail image, takes a video URL, and can be
 * played or reset.
 */
package com.quararex.youni.wine.modules.timeline.player;

import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;

public interface Playable {

    public BasicLazyLoadImageView getThumbnail();

    public void setVideoUrl(String videoUrl);

    public void play();

    public void reset();
}
