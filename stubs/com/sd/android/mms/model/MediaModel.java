// Stand-in for the MMS model library's media model: one part of a slide (its content type, its
// source name, and its data held as bytes or behind a content uri).
package com.sd.android.mms.model;

import android.content.Context;

import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.net.Uri;

public class MediaModel extends Model {
    protected final Context context;
    protected String contentType;
    protected String source;
    protected Uri uri;
    protected byte[] data;

    public MediaModel(Context context, String contentType, String source, Uri uri, byte[] data) {
        this.context = context;
        this.contentType = contentType;
        this.source = source;
        this.uri = uri;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSource() {
        return source;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The part's bytes, read from its uri the first time when it came without them; null when
     * neither can be had.
     */
    public byte[] getData() {
        if (data == null && uri != null && context != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    data = out.toByteArray();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return data;
    }

    public int getMediaSize() {
        byte[] bytes = getData();
        return bytes == null ? 0 : bytes.length;
    }

    /** Parts sent under OMA DRM come with a DRM content type and are not shown as they are. */
    public boolean isDrmProtected() {
        return contentType != null && contentType.startsWith("application/vnd.oma.drm");
    }

    public boolean isText() {
        return this instanceof TextPart;
    }

    public boolean isImage() {
        return this instanceof ImagePart;
    }

    public boolean isVideo() {
        return this instanceof VideoPart;
    }

    public boolean isAudio() {
        return this instanceof AudioPart;
    }

    /** The part as a PDU part, for a body built back from the model. */
    public PduPart toPduPart() {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        if (source != null) {
            part.setName(source.getBytes());
            part.setFilename(source.getBytes());
            part.setContentLocation(source.getBytes());
            part.setContentId(("<" + source + ">").getBytes());
        }
        byte[] bytes = getData();
        if (bytes != null) {
            part.setData(bytes);
        } else if (uri != null) {
            part.setDataUri(uri);
        }
        return part;
    }
}
