/*
 * A login request packet. Its body holds four bytes, the user name, token, domain, resource and a
 * JSON extension string, which b reads and c writes in the same order.
 */
package org.jivesoftware.smack.io.avater;

import com.quararex.youni.network.NetworkManager;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.io.b_2;
import org.json.JSONException;
import org.json.JSONObject;

public final class AvaterLoginPacket extends AvaterPacketHeader {
	private static final long serialVersionUID = 6220988723197936511L;
	
	public String clientHost;
	public String userName;
	public String token;
	public String domain;
	public String resource;
	public String extend;

	@Override
	protected final void b(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		// The four leading bytes are skipped on read and written as zeros; clientHost is never
		// filled from them.
		out.b(new byte[4]);
		userName = out.d(1);
		token = out.d(2);
		domain = out.d(1);
		resource = out.d(1);
		extend = out.e(out.e());
	}

	@Override
	protected final void c(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		out.a(new byte[4]);
		out.a(userName, 1);
		// The token uses argument 2 where the other strings use 1, on both the read and the write
		// side.
		out.a(token, 2);
		out.a(domain, 1);
		out.a(resource, 1);
		out.a(extend);
	}

	public AvaterLoginPacket(String user,String pass,String domain,String resource) {
		this.userName = user;
		this.token = pass;
		this.domain = domain;
		this.resource = resource;
		protocolType = 1;
		try {
			JSONObject obj = new JSONObject();
			obj.put("vcode", NetworkManager.appVersionCode+"");
			obj.put("muc", "1");
			extend = obj.toString();
			// Bit 0 marks an extension. If building the JSON fails, extend stays null and the
			// flags stay 0.
			extensionFlags = 0x01;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final String toString(){
		return super.toString()+"  Body:{clientHost = "+clientHost+", userName = "+userName+", token = "+token+", domain = "+domain+", resource = "+resource+", extend = "+extend+"}";
	}

}
