/*
 * A result packet. It reads an id, a code byte and an optional JSON extension, and when written it
 * sends only the id.
 */
package org.jivesoftware.smack.io.avater;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.io.b_2;
import org.json.JSONException;
import org.json.JSONObject;

public final class AvaterResultPacket extends AvaterPacketHeader {
	private static final long serialVersionUID = 5978190232154780077L;
	
	public String id;
	public byte code;
	public String resultCode;
	public int result;
	public String sessionString;

	@Override
	protected final void b(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		id = out.d(1);
		code = out.d();
		
		String jsonobj = readString(out);
		if(jsonobj != null && jsonobj.length() > 0)
			try {
				JSONObject obj = new JSONObject(jsonobj);
				if(obj.has("code")){
					resultCode = obj.getString("code");
				}
				if(obj.has("result")){
					result = obj.getInt("result");
				}
				if(obj.has("uls")){
					// Sets the static threshold for every later writeString. With uls 512, strings
					// longer than 512 characters are compressed; if uls is absent, the threshold
					// resets to -1 and compression is off.
					compressThreshold = obj.getInt("uls");
				}else{
					compressThreshold = -1;
				}
				if(obj.has("ss")){
					sessionString = obj.getString("ss");
				}
			} catch (JSONException e) {
				// Malformed JSON is printed. Fields parsed before the error keep their new values,
				// and the rest keep their defaults.
				e.printStackTrace();
			}
	}

	@Override
	protected final void c(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		out.a(id, 1);
	}

	@Override
	public final String toString(){
		return super.toString()+"  Body:{id = "+id+", code = "+code+"}";
	}
}
