package com.quararex.youni.network;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteRecord {
    private String send = null;
    private String recv = null;
    private String time = null;

    public InviteRecord(final String send, final String recv, final String time) {
        this.send = send;
        this.recv = recv;
        this.time = time;
    }

    public final JSONObject toJson() {
        if (send == null || recv == null || time == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.accumulate("send", send);
            json.accumulate("recv", recv);
            json.accumulate("time", time);
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }
}
