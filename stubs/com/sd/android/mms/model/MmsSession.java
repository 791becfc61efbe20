// Stand-in for the MMS model library's message session (the same slideshow model under this name,
// with the loading from an MMS uri through the platform's PduPersister).
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;

import java.util.ArrayList;
import java.util.Iterator;

public class MmsSession extends Slideshow {
    protected MmsSession(Context context) {
        super(context);
    }

    public static MmsSession createEmpty(Context context) {
        return new MmsSession(context);
    }

    public static MmsSession createFromBody(Context context, PduBody body) {
        MmsSession session = new MmsSession(context);
        session.fill(body);
        return session;
    }

    public static MmsSession fromPdu(Context context, PduBody body) {
        return createFromBody(context, body);
    }

    /** Loads the stored message the uri names (content://mms/ID) and builds its slides. */
    public static MmsSession load(Context context, Uri uri) throws MmsException {
        GenericPdu pdu;
        try {
            pdu = PduPersister.getPduPersister(context).load(uri);
        } catch (RuntimeException e) {
            throw new MmsException("cannot load " + uri + ": " + e);
        }
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("no multimedia message at " + uri);
        }
        return createFromBody(context, ((MultimediaMessagePdu) pdu).getBody());
    }

    public PduBody copyBody(Context context) {
        return toPduBody();
    }

    public PduBody exportPdu(Context context) {
        return toPduBody();
    }

    @Override
    public MmsSlide getSlide(int location) {
        return (MmsSlide) super.getSlide(location);
    }

    public Iterator<Slide> iterator() {
        ArrayList<Slide> list = new ArrayList<Slide>();
        for (SlideModel slide : slides) {
            list.add((Slide) slide);
        }
        return list.iterator();
    }

    /** The slide layout: where a new text part goes. */
    public LayoutModel getLayout() {
        return layout;
    }

    private final LayoutModel layout = new LayoutModel();

    /**
     * Reads every part's bytes now (from its uri where it came without them), so that what is
     * sent is the message as prepared here.
     */
    public void prepareForSend() {
        for (SlideModel slide : slides) {
            for (MediaModel part : slide.getParts()) {
                part.getData();
            }
        }
    }

    /** The slides' parts as a PDU body to send. */
    public PduBody toPdu() {
        return toPduBody();
    }

    /** After the body was stored, each part points at its stored copy (parts in toPdu's order). */
    public void syncParts(PduBody body) {
        int i = 0;
        for (SlideModel slide : slides) {
            for (MediaModel part : slide.getParts()) {
                if (i < body.getPartsNum() && body.getPart(i).getDataUri() != null) {
                    part.uri = body.getPart(i).getDataUri();
                }
                i++;
            }
        }
    }
}
