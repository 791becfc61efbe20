// Stand-in for the MMS model library's audio part.
package com.sd.android.mms.model;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AudioPart extends MmsPart {
    private Map<String, String> metadata;

    public AudioPart(Context context, String contentType, String source, Uri uri, byte[] data) {
        super(context, contentType, source, uri, data);
    }

    /** Title, artist and album of the audio, read once from its uri; empty when unreadable. */
    public Map<String, String> getMetadata() {
        if (metadata == null) {
            metadata = new HashMap<String, String>();
            if (uri != null && context != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    put("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                } catch (Exception e) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return metadata;
    }

    private void put(String key, String value) {
        if (value != null) {
            metadata.put(key, value);
        }
    }
}
