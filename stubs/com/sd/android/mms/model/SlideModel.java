// Stand-in for the MMS model library's slide: the parts shown together (at most one text, image,
// video and audio each).
package com.sd.android.mms.model;

import java.util.ArrayList;
import java.util.List;

public class SlideModel extends Model {
    protected final SlideshowModel parent;
    protected final ArrayList<MediaModel> parts = new ArrayList<MediaModel>();

    public SlideModel(SlideshowModel parent) {
        this.parent = parent;
    }

    /** Adds a part, replacing the slide's part of the same kind. */
    public void addPart(MediaModel part) {
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getClass() == part.getClass()) {
                parts.set(i, part);
                notifyModelChanged(true);
                return;
            }
        }
        parts.add(part);
        notifyModelChanged(true);
    }

    /** Whether the slide already holds a part of the given one's kind. */
    public boolean holds(MediaModel part) {
        for (MediaModel m : parts) {
            if (m.getClass() == part.getClass()) {
                return true;
            }
        }
        return false;
    }

    public List<MediaModel> getParts() {
        return parts;
    }

    public int size() {
        return parts.size();
    }

    private <T extends MediaModel> T find(Class<T> type) {
        for (MediaModel m : parts) {
            if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        return null;
    }

    public boolean hasText() {
        return getText() != null;
    }

    public boolean hasImage() {
        return getImage() != null;
    }

    public boolean hasVideo() {
        return getVideo() != null;
    }

    public boolean hasAudio() {
        return getAudio() != null;
    }

    /** Media here means video, which is played rather than shown. */
    public boolean hasMedia() {
        return hasVideo();
    }

    public TextPart getText() {
        return find(TextPart.class);
    }

    public ImagePart getImage() {
        return find(ImagePart.class);
    }

    public VideoPart getVideo() {
        return find(VideoPart.class);
    }

    public AudioPart getAudio() {
        return find(AudioPart.class);
    }

    public MediaPart getMedia() {
        return getVideo();
    }

    public int getSlideSize() {
        int size = 0;
        for (MediaModel m : parts) {
            size += m.getMediaSize();
        }
        return size;
    }
}
