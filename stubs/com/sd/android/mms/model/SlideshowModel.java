// Stand-in for the MMS model library's slideshow: the slides of one MMS message, built from and
// back into a PDU body (the platform's com.google.android.mms.pdu classes do the PDU work).
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SlideshowModel extends Model {
    protected final Context context;
    protected final ArrayList<SlideModel> slides = new ArrayList<SlideModel>();

    protected SlideshowModel(Context context) {
        this.context = context;
    }

    public static SlideshowModel createFromPduBody(Context context, PduBody body) {
        SlideshowModel slideshow = new SlideshowModel(context);
        slideshow.fill(body);
        return slideshow;
    }

    /** The slide the model makes for new content; subclasses name their own slide type. */
    protected SlideModel newSlide() {
        return new MmsSlide(this);
    }

    /**
     * One slide per run of parts: a part whose kind the current slide already holds (or a video
     * where there is an image, and the reverse) starts the next slide. SMIL parts are layout only.
     */
    protected void fill(PduBody body) {
        SlideModel slide = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            MediaModel media = toMedia(body.getPart(i));
            if (media == null) {
                continue;
            }
            if (slide == null || slide.holds(media)
                    || (media.isImage() && slide.hasVideo())
                    || (media.isVideo() && slide.hasImage())) {
                slide = newSlide();
                slides.add(slide);
            }
            slide.addPart(media);
        }
    }

    private MediaModel toMedia(PduPart part) {
        String type = part.getContentType() == null ? "" : new String(part.getContentType());
        String source = name(part);
        Uri uri = part.getDataUri();
        byte[] data = part.getData();
        if (type.startsWith("text/")) {
            String charset = null;
            try {
                charset = part.getCharset() == 0 ? null : CharacterSets.getMimeName(part.getCharset());
            } catch (UnsupportedEncodingException e) {
            }
            return new TextPart(context, type, source, uri, data, charset);
        } else if (type.startsWith("image/")) {
            return new ImagePart(context, type, source, uri, data);
        } else if (type.startsWith("video/")) {
            return new VideoPart(context, type, source, uri, data);
        } else if (type.startsWith("audio/") || type.equals("application/ogg")) {
            return new AudioPart(context, type, source, uri, data);
        }
        return null;
    }

    private static String name(PduPart part) {
        byte[] name = part.getName();
        if (name == null) {
            name = part.getFilename();
        }
        if (name == null) {
            name = part.getContentLocation();
        }
        return name == null ? null : new String(name);
    }

    /** The slides' parts as a new PDU body. */
    public PduBody toPduBody() {
        PduBody body = new PduBody();
        for (SlideModel slide : slides) {
            for (MediaModel media : slide.getParts()) {
                body.addPart(media.toPduPart());
            }
        }
        return body;
    }

    public int size() {
        return slides.size();
    }

    public SlideModel getSlide(int location) {
        return location >= 0 && location < slides.size() ? slides.get(location) : null;
    }

    public void addSlide(SlideModel slide) {
        slides.add(slide);
        notifyModelChanged(true);
    }

    public int getTotalMessageSize() {
        int size = 0;
        for (SlideModel slide : slides) {
            size += slide.getSlideSize();
        }
        return size;
    }

    /** One slide holding an image or a video (not both) and no audio. */
    public boolean isSimple() {
        if (size() != 1) {
            return false;
        }
        SlideModel slide = slides.get(0);
        if (!(slide.hasImage() ^ slide.hasVideo())) {
            return false;
        }
        return !slide.hasAudio();
    }

    /**
     * After the body was persisted: each part takes the uri its stored PDU part now has (matched by
     * content location, as toPduBody wrote it).
     */
    public void sync(PduBody body) {
        for (SlideModel slide : slides) {
            for (MediaModel media : slide.getParts()) {
                if (media.getSource() == null) {
                    continue;
                }
                PduPart part = body.getPartByContentLocation(media.getSource());
                if (part != null && part.getDataUri() != null) {
                    media.uri = part.getDataUri();
                }
            }
        }
    }
}
