/*
 * Reads the public-room query reply into an array of RoomInfo, one per roomInfo element, kept in
 * order. No starting resultCode is set, so it reads 0 until a body is parsed.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.modules.userinfo.RoomInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the public-room query reply. rooms stays null unless resultCode is 200 and roomInfo holds
 * at least one entry, so callers must null-check getRooms().
 */
public class PublicRoomsResult extends BaseResponse {
	private int resultCode;
	private RoomInfo[] rooms;
	private String tag;

	public PublicRoomsResult() {
		this.tag = PublicRoomsResult.class.getSimpleName();
	}

	public final RoomInfo[] getRooms() {
		return this.rooms;
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String rawbody) throws HttpException {
		rawbody = stripControlChars(rawbody);
		try {
			JSONObject body = new JSONObject(rawbody);
			this.resultCode = body.getInt("resultCode");
			if (this.resultCode == 200) {
				// A missing or non-array roomInfo throws here and goes to the catch below.
				JSONArray info = body.getJSONArray("roomInfo");
				if (info != null && info.length() != 0) {
					this.rooms = new RoomInfo[info.length()];
					for (int i = 0; i < info.length(); ++i) {
						this.rooms[i] = new RoomInfo(info.getJSONObject(i));
					}
				}
			}
		} catch (JSONException e) {
			// JSON errors are only printed, not rethrown, so a malformed body leaves rooms null
			// and resultCode at whatever was read before the error, such as 200 when roomInfo is
			// absent.
			e.printStackTrace();
		}

	}
}
