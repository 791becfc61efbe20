/*
 * Collects the entries of a JSON "times" array into a list of longs.
 */
package com.quararex.youni.modules.backup;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimeListParser implements JsonParser {

    private LinkedList<Long> times = new LinkedList<Long>();

    @Override
    public final void parse(JSONObject json) {
        // A missing array leaves the list unchanged. Each parse call appends, so repeated calls
        // accumulate entries.
        JSONArray array = json.optJSONArray("times");
        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                // optLong gives 0 for entries that are not numbers.
                Long time = array.optLong(i);
                if (time != null) {
                    times.add(time);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public final LinkedList<Long> getTimes() {
        return this.times;
    }
}
