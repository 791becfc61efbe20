/*
 * Holds a guide row: its image from ImageItemHolder, a layout with the text views added to it, and
 * a parser that reads the page's description as a JSON array of links.
 */
package com.quararex.youni.news.paper.view;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.news.paper.PaperItemState;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuideItemHolder extends ImageItemHolder {
    public LinearLayout layout = null;
    /**
     * Filled through addTextView; getTextViews returns this list itself, so callers see later
     * additions.
     */
    private LinkedList<TextView> textViews   = new LinkedList<TextView>();

    public GuideItemHolder(PaperItemState item) {
        super(item);
    }

    /**
     * Each element's context field becomes the link text and its url field the target, and missing
     * fields become empty strings, as optString gives. Returns null when the description is not
     * valid JSON.
     */
    public final LinkedList<GuideLinkEntry> getLinks() {
        try {
            LinkedList<GuideLinkEntry> links = new LinkedList<GuideLinkEntry>();
            JSONArray array = new JSONArray(item.getEntry().getDescription());
            int i = array.length();
            for (int j = 0;; ++j) {
                if (j >= i)
                    break;
                JSONObject object = (JSONObject)array.get(j);
                links.add(new GuideLinkEntry(object.optString("context"), object.optString("url")));
            }
            return links;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void addTextView(TextView view) {
        this.textViews.add(view);
    }

    public final LinkedList<TextView> getTextViews() {
        return this.textViews;
    }

    public final class GuideLinkEntry {
        private String url;
        private String text;

        public GuideLinkEntry(String text, String url) {
            this.text = text;
            this.url = url;
        }

        public final String getUrl() {
            return this.url;
        }

        public final String getText() {
            return this.text;
        }
    }
}
