/*
 * Decrypts the reply body with the DES key from SecurityManager.getStoredDes and parses the
 * resulting JSON, storing name when resultCode is 0. Decryption failures come back as null, and
 * parseResponse reports them as GroupChatException.
 */
package com.quararex.youni.net;

import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.security.SecurityManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class NameDecryptResponse extends ApiMessage {

	private String decryptedJson;

	private int resultCode;

	public final int getResultCode() {
		return resultCode;
	}

	private String name;
	
	public final String getName(){
		return name;
	}
	
	/**
	 * Returns null for null input, for an empty stored key, or when DesCipher throws. Each
	 * exception is only printed.
	 */
	private static String decryptPayload(byte[] data) {
        String text = null;
        try {
            if (data != null) {
                String desKey = SecurityManager.getStoredDes();
                if (TextUtils.isEmpty(desKey))
                    throw new Exception("decrypt() desKey:" + desKey);
                text = DesCipher.decryptToString(data, desKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
	
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		
		try {
			AppContext.getInstance();
			// getBytes uses the platform default charset to turn the body into cipher input.
			byte[] buff = response.getBytes();
			decryptedJson = decryptPayload(buff);
			if (decryptedJson == null)
				throw new JSONException("decrypt failed");
			JSONObject json = new JSONObject(decryptedJson);

			// resultCode is parsed from its string form. Non-numeric text throws
			// NumberFormatException, which this catch does not convert.
			resultCode = Integer.parseInt(json.getString("resultCode"));
			if (resultCode == 0) {
				// name defaults to an empty string when the key is absent.
				name = json.optString("name", "");
			}
			
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
