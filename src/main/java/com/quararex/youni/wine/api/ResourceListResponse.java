/*
 * Parses a feed listing response into one list of WineResource objects. parseBody strips control
 * characters and reads resultCode. Only when the code is 0 does it convert the text, image and
 * video arrays in turn, tagging each item 1, 2 or 3, and then sort the combined list by
 * updateTime. Callers read getResultCode and getResults after parsing. Before parseBody runs,
 * results is null and resultCode is -1.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineResource;

public class ResourceListResponse extends BaseResponse {
    static final String TAG = ResourceListResponse.class.getSimpleName();
    
    /**
     * Stays -1 if the first parse fails before "resultCode" is read.
     */
    private int resultCode = -1;

    /**
     * Replaced with a new empty list on every parseBody, so it is non-null after any parse, even a
     * failed one.
     */
    ArrayList<WineResource> results;
    
    public final int getResultCode() {
        return resultCode;
    }
    
    public final ArrayList<WineResource> getResults() {
        return results;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) throws HttpException {
        final String cutEntity = stripControlChars(entity);
        results = new ArrayList<WineResource>();
        try {
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
            // Any non-zero code leaves results empty.
            if (resultCode == 0) {
                // A missing key is skipped. Before sorting, items sit in the order text, then
                // image, then video.
                if (json.has("textResources")) {
                    final JSONArray textResources = json.getJSONArray("textResources");
                    final int size = textResources.length();
                    for (int i = 0; i < size; i++) {
                        final JSONObject oneTextResource = textResources.getJSONObject(i);
                        // The second argument marks which array the item came from: 1 text, 2
                        // image, 3 video.
                        final WineResource result = new WineResource(oneTextResource, 1);
                        results.add(result);
                    }
                }
                if (json.has("imageResources")) {
                    final JSONArray imageResources = json.getJSONArray("imageResources");
                    final int size = imageResources.length();
                    for (int i = 0; i < size; i++) {
                        final JSONObject oneImageResource = imageResources.getJSONObject(i);
                        final WineResource result = new WineResource(oneImageResource, 2);
                        results.add(result);
                    }
                }
                if (json.has("videoResources")) {
                    final JSONArray videoResources = json.getJSONArray("videoResources");
                    final int size = videoResources.length();
                    for (int i = 0; i < size; i++) {
                        final JSONObject oneVideoResource = videoResources.getJSONObject(i);
                        final WineResource result = new WineResource(oneVideoResource, 3);
                        results.add(result);
                    }
                }
                
                // 排序
                Collections.sort(results, new Comparator<WineResource>() {
                
                    @Override
                    public final int compare(WineResource first, WineResource second) {
                        // Ascending updateTime, so times 30, 10, 20 become 10, 20, 30.
                        // Collections.sort is stable, so equal times keep the text-image-video
                        // order.
                        return ((Long)first.updateTime).compareTo((Long)second.updateTime);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
