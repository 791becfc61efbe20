/*
 * Turns a feed reply into a list of WineResource objects. On a resultCode of 0 it reads the
 * polling interval, the total count and the server timestamp. It then hands the whole object to
 * WineUser to store VIP and official users. Next it builds resources from the optional text, image
 * and video arrays, tagged 1, 2 and 3, and sorts them by updateTime. Getters expose the results,
 * while currentTimestamp is a public field.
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
import com.quararex.youni.wine.model.WineUser;

public class ResourceFeedResponse extends BaseResponse {
    
    static final String TAG = ResourceFeedResponse.class.getSimpleName();
    
    /**
     * Stays -1 until parsed. A nonzero code leaves the interval, count and timestamp at their
     * defaults and the list empty.
     */
    private int resultCode = -1;
    
    /**
     * Holds 0 until a successful parse finds "currentTimestamp".
     */
    public long currentTimestamp = 0;
    
    /**
     * 客户端检查新鲜内容频率时间间隔
     */
    private int timeInterval;
    
    private int totalResourceCount;
    
    /**
     * Null until the first parseBody call, and never null after it.
     */
    ArrayList<WineResource> results;
    
    public final int getResultCode() {
        return resultCode;
    }
    
    public final int getTimeInterval() {
        return timeInterval;
    }
    
    public final int getTotalResourceCount() {
        return totalResourceCount;
    }
    
    public final ArrayList<WineResource> getResults() {
        return results;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        final String cutEntity = stripControlChars(entity);
        // A fresh list for each parse means a reused response does not collect resources from an
        // earlier body.
        results = new ArrayList<WineResource>();
        try {
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
            if (resultCode == 0) {
                // optInt yields 0 for a missing or non-numeric value instead of throwing.
                timeInterval = json.optInt("timeInterval");
                totalResourceCount = json.optInt("totalResourceCount");
                
                // 保存Vip列表
                WineUser.saveVipUsers(json);
                // 保存官方推列表广
                WineUser.saveOfficialUsers(json);
                currentTimestamp = json.optLong("currentTimestamp", 0);
                
                // Each array is optional, and a missing one adds nothing. A present array whose
                // item is not an object throws and stops the rest of the parse.
                if (json.has("textResources")) {
                    final JSONArray textResources = json.getJSONArray("textResources");
                    final int size = textResources.length();
                    for (int i = 0; i < size; i++) {
                        final JSONObject oneTextResource = textResources.getJSONObject(i);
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
                        // Sorted ascending by updateTime; results is empty unless resultCode is 0.
                        return ((Long)first.updateTime).compareTo((Long)second.updateTime);
                    }
                });
            }
        } catch (JSONException e) {
            // A failure partway through leaves resultCode and the items added so far in place,
            // unsorted, and nothing is rethrown.
            e.printStackTrace();
        }
    }
}
