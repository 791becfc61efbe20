/*
 * Presenter that fills a SlideView with a thumbnail for the first slide of a Slideshow model.
 * updateView shows one kind of content, checked in a fixed order: image, then other media, then
 * audio. A DRM-protected part gets a placeholder bitmap instead of its content. Model change
 * notices are ignored, so the view changes only when updateView is called.
 */
package com.quararex.youni.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sd.android.mms.model.AudioPart;
import com.sd.android.mms.model.ImagePart;
import com.sd.android.mms.model.MediaPart;
import com.sd.android.mms.model.Model;
import com.sd.android.mms.model.Slide;
import com.sd.android.mms.model.Slideshow;
import com.quararex.youni.R;

public class MmsThumbnailPresenter extends Presenter {
    public MmsThumbnailPresenter(
            Context context,
            SizedView view,
            Model model) {
        super(context, view, model);
    }

    @Override
    public void updateView() {
        // The model must be a Slideshow and the view a SlideView, or these casts throw. Only slide
        // 0 is ever shown.
        Slide slide = ((Slideshow) model).getSlide(0);

        // With no first slide, the view is left untouched and not even reset.
        if (slide == null) {
            return;
        }
        SlideView editorView = (SlideView) view;
        // The reset happens only when a first slide exists, and before any content is set.
        editorView.reset();

        // A slide with an image returns after it, so its media or audio parts are never shown.
        if (slide.hasImage()) {
            ImagePart image = slide.getImage();
            if (image.isDrmProtected()) {
                showDrmThumbnail(editorView, image.getSource());
            } else {
                // A non-protected image is shown with the part's own bitmap under its source name.
                editorView.setThumbnail(image.getSource(), image.getBitmap());
            }
            return;
        }

        if (slide.hasMedia()) {
            MediaPart mediaPart = slide.getMedia();
            if (mediaPart.isDrmProtected()) {
                showDrmThumbnail(editorView, mediaPart.getSource());
            } else {
                mediaPart.getSource();
                // Non-protected media is bound by its URI.
                editorView.bindImage(mediaPart.getUri());
            }
            return;
        }

        if (slide.hasAudio()) {
            AudioPart audioPart = slide.getAudio();
            if (audioPart.isDrmProtected()) {
                showDrmThumbnail(editorView, audioPart.getSource());
            } else {
                Uri uri = audioPart.getUri();
                String name = audioPart.getSource();
                audioPart.getMetadata();
                // Audio is shown by URI, with the part's source as its name.
                editorView.setAudio(uri, name);
            }
            return;
        }
    }

    /**
     * Decodes the bundled DRM drawable on each call and shows it under the part's source name, so
     * the protected part's data is not read here.
     */
    private void showDrmThumbnail(SlideView editorView, String name) {
        Bitmap bitmap = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_mms_drm_protected);
        editorView.setThumbnail(name, bitmap);
    }

    @Override
    public void onModelChanged(
            Model model,
            boolean dataChanged) {
        // Model changes do not refresh the thumbnail.
    }
}
