/*
 * Declares the calls an MMS editor screen answers to, covering draft saving, slide selection and
 * removal, media and audio attachment, subject, thumbnail, send and read-only state, and slideshow
 * playback; it holds no state and sets no call order.
 */
package com.quararex.youni.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Operations the MMS editor screen exposes on top of SizedView sizing.
 */
public interface MmsEditorView extends SizedView {
    
    void saveDraft();

    void setSlideIndex(int index);

    void addImage(Uri dataUri);

    /**
     * Unlike addImage, the caller passes the MIME type along with the uri.
     */
    void addMedia(Uri dataUri, String mimeType);

    void setSubject(String str);

    void setThumbnail(String string, Bitmap bmpPhoto);

    void setMedia(Uri dataUri);

    void setAudio(Uri dataUri, String name);

    void reset();

    void setSendEnabled(boolean enabled);

    void removeSlide();

    void removeSlideAt(int currentSlide);

    void setReadOnly(boolean b);

    void playSlideshow();

    void setAutoSave(boolean autoSave);

    void showAttachments();

    void hideKeyboard();

    void refreshContent();

    void finishEditing();
}
