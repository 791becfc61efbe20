// Stand-in for the MMS model library's text part.
package com.sd.android.mms.model;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

public class TextPart extends MmsPart {
    private final String charset;
    private String text;

    public TextPart(Context context, String contentType, String source, Uri uri, byte[] data,
            String charset) {
        super(context, contentType, source, uri, data);
        this.charset = charset;
    }

    public TextPart(Context context, String source, String text) {
        super(context, "text/plain", source, null, null);
        this.charset = "utf-8";
        setText(text);
    }

    /** The text decoded with the part's charset (UTF-8 when it names none or an unknown one). */
    public String getText() {
        if (text == null) {
            byte[] bytes = getData();
            if (bytes == null) {
                text = "";
            } else {
                try {
                    text = new String(bytes, charset == null ? "utf-8" : charset);
                } catch (UnsupportedEncodingException e) {
                    text = new String(bytes);
                }
            }
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
        try {
            data = text == null ? null : text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        notifyModelChanged(true);
    }
}
