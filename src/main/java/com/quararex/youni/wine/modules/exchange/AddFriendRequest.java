/*
 * Builds a POST add-friend request whose full URL is set in create, so getPath returns null.
 * getBody serialises the local account, target uid, message, friend info and a fresh encrypted
 * ticket as JSON bytes. generateTicket is also called by AddFriendResultRequest.
 */
package com.quararex.youni.wine.modules.exchange;

import android.text.TextUtils;

import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DigestUtils;

import org.json.JSONObject;

public class AddFriendRequest extends BaseRequest {
	private static final long serialVersionUID = 1L;
	private String msg;
	private long uid;
	private String friendInfo;
	
	public static AddFriendRequest create(long uid, String msg, String friendInfo) {
        AddFriendRequest req = new AddFriendRequest();
        req.setMethod("POST");
        req.setContentType("application/octet-stream");
        req.uid = uid;
        req.msg = msg;
        req.friendInfo = friendInfo;
 
        req.setUrl("http://social.example/uic/v2/friendships/add_friend.json");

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
        	obj.put("msg", msg);
        	obj.put("friend_info", friendInfo);
        	// A null ticket (empty account or uid, or failed encryption) makes JSONObject.put drop
        	// the "ticket" key from the body.
        	obj.put("ticket", generateTicket(String.valueOf(uid)));
            
        	// Uses the platform default charset.
        	body = obj.toString().getBytes();
            
        } catch (Exception e) {
            // On any failure the body stays null.
            e.printStackTrace();
        }

        return body;
    }
    
    /**
     * 用本机 sdid、对方 id 和当前时间生成加密的 ticket
     */
    public static String generateTicket(String targetSdid) {
		String ticket = null;		
		String sdid = AccountUtils.getNumAccount();
		// Returns null when either id is empty.
		if (TextUtils.isEmpty(sdid) || TextUtils.isEmpty(targetSdid)) return ticket;
		try {
			// Plaintext looks like "12_34_" followed by the current millis, so each call yields a
			// different ticket.
			String str = sdid 
						+ "_"
						+ targetSdid 
						+ "_"
						+ String.valueOf(System.currentTimeMillis());
			// Encrypted with the stored DES key and encoded by DigestUtils; any exception leaves
			// the ticket null.
			byte[] encryptedTicket = DesCipher.encryptBytes(SecurityManager.getStoredDes(), str.getBytes());
			ticket = DigestUtils.encode(encryptedTicket);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ticket;
	}
}
