/*
 * Fetches the province, city and branch names that a withdrawal form offers for selection, and
 * appends each batch to the caller's list. Each load puts filter values from the WithdrawInfo into
 * a Bundle and posts it asynchronously. The callback dismisses the activity's wait dialog, checks
 * the response status and parses one array under result. On success it reports which level was
 * filled through onResultCode (1 provinces, 2 cities, 3 branches); any failure ends in showMessage
 * instead. Cities need a province set on the WithdrawInfo, and branches need both a province and a
 * city.
 */
package com.quararex.qp.modules.withdraw;

import android.os.Bundle;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.ResponseKey;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankAreaLoader {
    private BaseActActivity activity;
    
    private WithdrawInfo info;

    /**
     * Output list owned by the caller. The loads only append to it and never clear it, so running
     * two loads against the same list mixes their names unless the caller empties it in between.
     */
    private List<String> names;
    
    public BankAreaLoader(BaseActActivity activity, WithdrawInfo info, List<String> list) {
        this.activity = activity;
        this.info = info;
        this.names = list;
    }

    /**
     * 查询省份
     */
    public void loadProvinces() {
        String requestUrl = ApiEndpoints.queryProvincePath;
        Bundle params = new Bundle();
        params.putString("bankCode", info.getUserName());

        new QpHttpClient(activity).requestAsync(requestUrl, null, params, new QpRequest.JsonResponseCallback() {
            @Override
            public void doResponse(JSONObject jsonResult) {
                // Dismissed before any check, so the wait dialog closes on every outcome,
                // including a null or failed response.
                activity.dismissWaitDialog();
                try {
                    if (jsonResult == null) {
                        activity.showMessage("返回错误!");
                        return;
                    }
                    // The outer try covers this status read. A response without an int status key
                    // throws and lands in the outer catch instead of showing a server message.
                    if (200 != jsonResult.getInt(ResponseKey.STATUS.getKey())) {
                        activity.showMessage(jsonResult.getString(ResponseKey.MSG.getKey()));
                        return;
                    }
                    try {
                        JSONObject obj = jsonResult.getJSONObject("result");
                        // 省份
                        JSONArray provinces = obj.getJSONArray("provinces");
                        // If an entry lacks provName, the loop throws partway: names keeps the
                        // entries already added and onResultCode is not called.
                        for (int i = 0; i < provinces.length(); i++) {
                            JSONObject p = provinces.getJSONObject(i);
                            BankAreaLoader.this.names.add(p.getString("provName"));
                        }
                        // Fires only after every name has been appended, so the activity sees a
                        // complete list when code 1 arrives.
                        activity.onResultCode(1);
                    } catch (Exception e) {
                        activity.showMessage("返回错误!");
                    }
                } catch (Exception e) {
                    activity.showMessage("返回错误!");
                }
            }
        });
    }

    public void loadCities() {
        String requestUrl = ApiEndpoints.queryCityPath;
        Bundle params = new Bundle();
        params.putString("bankCode", info.getUserName());
        // Filters by the province stored in info, so setProvince must run before this call; a null
        // province goes into the Bundle as null.
        params.putString("provinceName", info.getProvince());
        new QpHttpClient(activity).requestAsync(requestUrl, null, params, new QpRequest.JsonResponseCallback() {
            @Override
            public void doResponse(JSONObject jsonResult) {
                activity.dismissWaitDialog();
                try {
                    if (jsonResult == null) {
                        activity.showMessage("返回错误!");
                        return;
                    }
                    if (200 != jsonResult.getInt(ResponseKey.STATUS.getKey())) {
                        activity.showMessage(jsonResult.getString(ResponseKey.MSG.getKey()));
                        return;
                    }
                    try {
                        JSONObject obj = jsonResult.getJSONObject("result");
                        // 城市
                        JSONArray citys = obj.getJSONArray("citys");
                        for (int i = 0; i < citys.length(); i++) {
                            JSONObject city = citys.getJSONObject(i);
                            BankAreaLoader.this.names.add(city.getString("cityName"));
                        }
                        // Code 2 marks the city list; with an empty citys array it still fires
                        // with nothing appended.
                        activity.onResultCode(2);
                    } catch (Exception e) {
                        activity.showMessage("返回错误!");
                    }
                } catch (Exception e) {
                    activity.showMessage("返回错误!");
                }
            }
        });
    }

    public void loadBranches() {
        String requestUrl = ApiEndpoints.queryBranchPath;
        Bundle params = new Bundle();
        params.putString("bankCode", info.getUserName());
        params.putString("provinceName", info.getProvince());
        // Sends province and city together, so both must be set on info before this call.
        params.putString("cityName", info.getCity());
        new QpHttpClient(activity).requestAsync(requestUrl, null, params, new QpRequest.JsonResponseCallback() {
            @Override
            public void doResponse(JSONObject jsonResult) {
                activity.dismissWaitDialog();
                try {
                    if (jsonResult == null) {
                        activity.showMessage("返回错误!");
                        return;
                    }
                    if (200 != jsonResult.getInt(ResponseKey.STATUS.getKey())) {
                        activity.showMessage(jsonResult.getString(ResponseKey.MSG.getKey()));
                        return;
                    }
                    try {
                        JSONObject obj = jsonResult.getJSONObject("result");
                        // 支行
                        JSONArray branchs = obj.getJSONArray("branchs");
                        for (int i = 0; i < branchs.length(); i++) {
                            JSONObject branch = branchs.getJSONObject(i);
                            BankAreaLoader.this.names.add(branch.getString("branchName"));
                        }
                        // Code 3 marks the branch list, the last step after provinces and cities.
                        activity.onResultCode(3);
                    } catch (Exception e) {
                        activity.showMessage("返回错误!");
                    }
                } catch (Exception e) {
                    activity.showMessage("返回错误!");
                }
            }
        });
    }
}
