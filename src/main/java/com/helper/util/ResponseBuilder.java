/*
 * Builders for the result maps and JSON objects passed between the search tasks and
 * dispatchResult, all keyed by return_code.
 */
package com.helper.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//公共函数库
public final class ResponseBuilder {

    //--------------------------------------------------------------------------------------------
    //创建HashMap
    public static Map<String, Object> createMap(int rtnCode, JSONObject jobj) throws JSONException {
        //rtnCode,data json
        Map<String, Object> rtnMap = new HashMap<String, Object>();
        rtnMap.put("return_code", rtnCode);
        // Data is stored as JSON text, so the callback receives a string rather than the object.
        rtnMap.put("data", jobj.toString());
        return rtnMap;
    }

    //创建HashMap
    public static Map<String, Object> createMessageMap(int rtnCode, String rtnMessage, String dataJson) {
        //rtnCode,rtnMessage,data json
        Map<String, Object> rtnMap = new HashMap<String, Object>();
        rtnMap.put("return_code", rtnCode);
        rtnMap.put("return_message", rtnMessage);
        // Unlike createMap, the caller supplies the data text, and the message gets its own key,
        // which dispatchResult does not read.
        rtnMap.put("data", dataJson);
        return rtnMap;
    }

    //创建JSONObject
    public static JSONObject createJson(int rtnCode, String rtnMessage) throws JSONException {
        //rtnCode,rtnMessage
        JSONObject jobj = new JSONObject();
        // A null message leaves out return_message, since org.json's put removes the key for a
        // null value.
        jobj.put("return_code", rtnCode);
        jobj.put("return_message", rtnMessage);
        return jobj;
    }

}
