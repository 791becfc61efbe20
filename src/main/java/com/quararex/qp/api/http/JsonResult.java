/*
 * Parses a 2xx response body as JSON and keeps either an object or an array; only the object is
 * exposed through getJson.
 */
package com.quararex.qp.api.http;

import com.quararex.youni.utils.DebugLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonResult extends HttpResult {
    private JSONObject json;
    private JSONArray jsonArray;

    public JsonResult(int statusCode) {
        super(statusCode);
    }

    @Override
    public final void parseBody(InputStream stream) throws Exception {
        if (isSuccess()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line);
            String body = builder.toString();
            String str3 = "JsonApiResponse:getRespJsonString:consume json response [response body " + body;
            DebugLog.debug();
            // The first token decides the type, then the whole body is parsed; malformed JSON
            // throws here and HttpGateway turns it into a PARSE_ERROR result.
            Object value = new JSONTokener(body).nextValue();
            if ((value instanceof JSONObject))
                this.json = new JSONObject(body);
            else if ((value instanceof JSONArray))
                this.jsonArray = new JSONArray(body);
            // A body whose first value is neither an object nor an array, such as a bare string or
            // number, leaves json as an empty object.
            if ((this.json == null) && (this.jsonArray == null))
                this.json = new JSONObject("{}");
        }
    }

    public final JSONObject getJson() {
        return this.json;
    }
}
