/*
 * Sends the search and rating requests over HTTP GET and turns each outcome into a map whose
 * return_code chooses the callback hook. Both methods take the same path: show the base class's
 * progress dialog, build a query URL from encoded values, call HttpHelper.httpGet, read the JSON
 * body, then hand the map to dispatchResult in a finally block, which also hides the dialog.
 * Everything runs on the caller's thread, so each method returns only after dispatch.
 */
package com.helper.search;

import android.content.Context;
import android.net.Uri;

import com.helper.callback.ResultCallback;
import com.helper.util.HttpHelper;
import com.helper.util.Rating;
import com.helper.util.ResponseBuilder;

import java.net.SocketException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

//搜索答案与评分任务
public final class AnswerSearchTask extends DialogTaskBase {
// ------------------------------ FIELDS ------------------------------

    protected String tag = "Top10Helper";

    /**
     * Holds the URL of the latest request; each method overwrites it.
     */
    private String url;
    private ResultCallback callback = null;
    /**
     * Used only to show the progress dialog; a non-Activity context means no dialog.
     */
    protected Context context = null;

    public AnswerSearchTask(Context c, ResultCallback input) {
        context = c;
        callback = input;
    }

    //搜索答案
    public final void searchAnswer(int gm, int ar, String servInfo, String suid, String unid, String encryStr, String question) throws Exception {
        Map<String, Object> resultMap = null;
        try {
            showProgress(context);

            // Every value except the two ints is URL-encoded, so spaces or ampersands in the
            // question cannot split the query; trim removes only surrounding whitespace.
            url = String.format("http://api.help.sdo.com/Mobile/SearchHelper.ashx?method=rainbow.sendquestionforstatist&gm=%d&ar=%d&idType=%s&sdid=%s&clientIp=%s&source=%s&question=%s",
                    gm, ar, Uri.encode(servInfo), Uri.encode(suid), Uri.encode(unid), Uri.encode(encryStr), Uri.encode(question)).trim();

            resultMap = HttpHelper.httpGet(url);

            // httpGet stores the status as an Integer, so this unboxing cast matches.
            int httpCode = (Integer) resultMap.get("StatusCode");
            if (httpCode == 200) {
                String revData = resultMap.get("RevData").toString();

                JSONObject rTnObj = new JSONObject(revData);
                int rtnCode = rTnObj.getInt("return_code");
                // Service codes 0 and 2 both count as success: the reply is rebuilt from just
                // return_code, return_message and data, so a reply lacking any of these throws and
                // ends as code 1 below.
                if (rtnCode == 0 || rtnCode == 2) {
                    String msg = rTnObj.getString("return_message");
                    JSONObject jobj = rTnObj.getJSONObject("data");

                    JSONObject resobj = new JSONObject();
                    resobj.put("return_code", rtnCode);
                    resobj.put("return_message", msg);
                    resobj.put("data", jobj);

                    resultMap = ResponseBuilder.createMap(0, resobj);
                } else {
                    // Example: service code -1 stays -1 and reaches onFailure; any other code, say
                    // 5, becomes 3 and reaches onSuccess with the whole reply text.
                    int r = (rtnCode == -1) ? -1 : 3;
                    //rtnCode，jobj
                    resultMap = ResponseBuilder.createMap(r, rTnObj);
                }

            } else {
                // A non-200 status, say 404, yields data
                // {"return_code":-1,"return_message":"StatusCode:404"} and onFailure.
                JSONObject jobj = ResponseBuilder.createJson(-1, "StatusCode:" + httpCode);
                resultMap = ResponseBuilder.createMap(-1, jobj);
            }

        } catch (ClientProtocolException e) {
            // Protocol and socket errors use code 2, which dispatchResult maps to onTimeout.
            JSONObject jobj = ResponseBuilder.createJson(2, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(2, e.getMessage(), jobj.toString());
        } catch (SocketException e) {
            JSONObject jobj = ResponseBuilder.createJson(2, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(2, e.getMessage(), jobj.toString());

        } catch (Exception e) {
            // Anything else, including unparsable JSON, uses code 1 and reaches onUnknownError.
            JSONObject jobj = ResponseBuilder.createJson(1, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(1, e.getMessage(), jobj.toString());
        } finally {
            // Running in finally dispatches every outcome and closes the dialog.
            dispatchResult(resultMap, callback);
        }
    }

    //评分
    public final void judgeAnswer(int gm, int ar, String logGuid, Rating rating) throws Exception {
        //Rating:1满意,-1不满意
        Map<String, Object> resultMap = null;
        try {
            showProgress(context);

            // point carries the rating value, 1 or -1; reasonId and reason are sent empty.
            url = String.format("http://api.help.sdo.com/Search/SearchHelper.ashx?method=rainbow.judgeanswer&gm=%d&ar=%d&logGuid=%s&point=%d&reasonId=&reason=",
                    gm, ar, Uri.encode(logGuid), rating.getValue()).trim();

            resultMap = HttpHelper.httpGet(url);
            int httpCode = (Integer) resultMap.get("StatusCode");
            if (httpCode == 200) {
                String revData = resultMap.get("RevData").toString();

                // Unlike the search, only service code 0 counts as success here and the raw reply
                // is passed on; every other code becomes -1 and onFailure.
                JSONObject rTnObj = new JSONObject(revData);

                //rtnCode，jobj
                resultMap = (rTnObj.getInt("return_code") == 0) ?
                        ResponseBuilder.createMap(0, rTnObj) : ResponseBuilder.createMap(-1, rTnObj);

            } else {
                JSONObject jobjObtain = ResponseBuilder.createJson(-1, "StatusCode:" + httpCode);
                resultMap = ResponseBuilder.createMap(-1, jobjObtain);
            }
        } catch (ClientProtocolException e) {
            JSONObject jobj = ResponseBuilder.createJson(2, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(2, e.getMessage(), jobj.toString());
        } catch (SocketException e) {
            JSONObject jobj = ResponseBuilder.createJson(2, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(2, e.getMessage(), jobj.toString());
        } catch (Exception e) {
            JSONObject jobj = ResponseBuilder.createJson(1, e.getMessage());
            //rtncode1, message1, data1Str
            resultMap = ResponseBuilder.createMessageMap(1, e.getMessage(), jobj.toString());
        } finally {
            dispatchResult(resultMap, callback);
        }
    }


}
