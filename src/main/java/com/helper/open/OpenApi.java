/*
 * Static entry points that start an answer search or a rating request on the calling thread and
 * route the outcome to a caller-supplied callback. Exceptions escaping the task end in
 * onUnknownError instead of reaching the caller.
 */
package com.helper.open;

import android.content.Context;

import com.helper.callback.ResultCallback;
import com.helper.search.AnswerSearchTask;
import com.helper.util.HttpHelper;
import com.helper.util.Rating;
import com.helper.util.ResponseBuilder;
import com.helper.util.StringUtils;

import org.json.JSONException;

public final class OpenApi extends ApiBase {

    protected static String openTag = "OpenApi";

    //只通过ip地址,搜索答案接口
    public static void searchAnswerWithIp(Context c, int poolId, int gmType, String gameSvrArea,
                                  String custInfo, String question, ResultCallback callback) throws JSONException {
        try {
            // getLocalIp returns null when no usable address is found, which the empty check below
            // catches.
            String ip = HttpHelper.getLocalIp();

            if (StringUtils.isEmpty(ip)) {
                ip = "127.0.0.1";
            }

            // Arguments map to the request as poolId to gm, gmType to ar, "1" to idType,
            // gameSvrArea to sdid, ip to clientIp and custInfo to source.
            new AnswerSearchTask(c, callback).searchAnswer(poolId, gmType, "1", gameSvrArea, ip, custInfo, question);

            return;

        } catch (Exception ex) {
            ResponseBuilder.createJson(1, ex.getMessage()).toString();
            callback.onUnknownError();
        }

        return;
    }


    //通知评分结果
    public static void judgeAnswer(Context c, int poolId, int gmType, String logId, Rating rating, ResultCallback callback) throws JSONException {
        try {
            // The task shows its dialog, sends the rating and reports to the callback before
            // returning.
            new AnswerSearchTask(c, callback).judgeAnswer(poolId, gmType, logId, rating);
        } catch (Exception ex) {
            ResponseBuilder.createJson(1, ex.getMessage()).toString();
            callback.onUnknownError();

        }

        return;
    }


}
