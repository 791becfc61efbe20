/*
 * Turns an update-check reply into an UpdateInfo. success is read first. On 0, the update type and
 * the URLs decide whether an update is available, and only then are the version details and
 * optional extras read. A new UpdateInfo replaces the stored one on each call, even after a JSON
 * error, which leaves it marked unavailable.
 */
package com.quararex.youni.net;

import android.text.TextUtils;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.update.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新的客户端版本更新信息
 * 
 * 
 */
public final class UpdateCheckResponse extends ApiMessage {
    private static final long serialVersionUID = -8015163135744014113L;
    private int success; // 0成功，返回版本更新信息；1出错了
    private UpdateInfo updateInfo;

    public final int getSuccess() {
        return success;
    }

    public final UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    @Override
    public final void parseResponse(String jsonData) throws GroupChatException {
        UpdateInfo info = new UpdateInfo();
        try {
            final JSONObject o = new JSONObject(jsonData);
            success = o.getInt("success");
            if (success == 0) {
                info.updateType = o.getInt("updateType");
                if (o.has("downloadUrl"))
                    info.downloadUrl = o.getString("downloadUrl");
                if (o.has("patchUrl"))
                    info.patchUrl = o.getString("patchUrl");
                // No update is offered when both URLs are empty or updateType is 3. For example,
                // updateType 1 with only a patchUrl is available and forced.
                if ((TextUtils.isEmpty(info.downloadUrl) && TextUtils
                        .isEmpty(info.patchUrl)) || info.updateType == 3) {
                    info.available = false;
                } else {
                    info.available = true;
                    info.forced = (info.updateType == 1);
                    // versionName, versionDesc and versionCode are required. If one is missing,
                    // the JSONException lands in the catch, which sets available back to false
                    // even though it was set to true above.
                    info.versionName = o.getString("versionName");
                    info.versionDesc = o.getString("versionDesc");
                    String code = o.getString("versionCode");
                    if (code != null) {
                        try {
                            // A non-numeric versionCode such as "1.2" is ignored, leaving
                            // versionCode at its default.
                            info.versionCode = Integer.parseInt(code);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // The remaining keys are optional and are read only when present.
                    if (o.has("markets"))
                        info.markets = o.getString("markets");
                    if (o.has("sdl"))
                        info.sdl = o.getInt("sdl");
                    if (o.has("interval"))
                        info.interval = o.getInt("interval");
                    if (o.has("remind"))
                        info.remind = o.getInt("remind");
                    if(o.has("md5"))
                        info.md5 = o.getString("md5");
                    if(o.has("sizeOriginal"))
                        info.sizeOriginal = o.getLong("sizeOriginal");
                    if(o.has("sizePatch"))
                        info.sizePatch = o.getLong("sizePatch");
                    if(o.has("picTips"))
                        info.picTips = o.getString("picTips");
                }
            } else if (success == 1) {
                String reason = o.getString("reason");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info.available = false;
        }
        // For any success value other than 0, info keeps its defaults, except that available is
        // set false if reading failed.
        this.updateInfo = info;
    }

}
