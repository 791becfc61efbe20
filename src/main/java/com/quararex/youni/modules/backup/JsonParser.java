/*
 * Contract for objects that collect state from a parsed JSON object.
 */
package com.quararex.youni.modules.backup;

import org.json.JSONObject;

public interface JsonParser {

    void parse(JSONObject json);
}
