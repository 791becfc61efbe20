/*
 * Builds a POST reply to a friend request carrying the uid, a ticket and the opt value. With no
 * ticket given it posts to the v2 endpoint and getBody generates a fresh ticket through
 * AddFriendRequest.generateTicket. With a ticket it posts to the v3 endpoint and sends that ticket
 * encrypted with the stored DES key.
 */
package com.quararex.youni.wine.modules.exchange;

import android.text.TextUtils;

import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DigestUtils;

import org.json.JSONObject;

public class AddFriendResultRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;
	private long uid;
	private String ticket;
	private int opt;
	
	
	public static AddFriendResultRequest create(long uid, String ticket, int opt) {
		AddFriendResultRequest req = new AddFriendResultRequest();
        req.setMethod("POST");
        req.setContentType("application/octet-stream");
        req.uid = uid;
        req.ticket = ticket;
        req.opt = opt;
 
        // Empty or null ticket selects v2; anything else selects v3, matching the ticket branch in
        // getBody.
        String url = TextUtils.isEmpty(ticket) ? 
        			"http://social.example/uic/v2/friendships/add_friend_res.json" : 
        			"http://social.example/uic/v3/friendships/add_friend_res.json";

        req.setUrl(url);

        return req;
    }

    @Override
    public final String getPath() {
        return null;
    }

    @Override
    public final byte[] getBody() {
        byte[] body = null;
        try {
        	JSONObject obj = new JSONObject();
        	obj.put("sdid", AccountUtils.getNumAccount());
        	obj.put("uid", uid);
        	if (TextUtils.isEmpty(ticket)) {
        		obj.put("ticket", AddFriendRequest.generateTicket(String.valueOf(uid)));
        	} else {
        		// A null from encryptTicket makes JSONObject.put drop the "ticket" key.
        		obj.put("ticket", encryptTicket(ticket));
        	}
        	
        	obj.put("opt", opt);
            
        	body = obj.toString().getBytes();
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

	/**
	 * Checks the ticket field rather than str; getBody only calls this with that same non-empty
	 * field. Returns null if encryption throws.
	 */
	private String encryptTicket(String str) {
		String encryptedTicket = null;
		if (!TextUtils.isEmpty(ticket)) {
			try {
				byte[] enCodeTicket = DesCipher.encryptBytes(SecurityManager.getStoredDes(), str.getBytes());
				encryptedTicket = DigestUtils.encode(enCodeTicket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return encryptedTicket;
	}

	

}
