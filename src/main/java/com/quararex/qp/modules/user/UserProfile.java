/*
 * A serializable user profile that holds contact and display fields, most of them with plain
 * getters and setters.
 */
package com.quararex.qp.modules.user;

import android.text.TextUtils;

import com.quararex.qp.modules.commons.IdCardType;
import com.quararex.qp.modules.commons.SerializableBean;

/**
 * 用户的基本信息
 */
public class UserProfile extends SerializableBean {
	
    private String phone;
    private String name;
    private String portrait;
    /**
     * The nickname starts as the default IdCardType key, and the setter puts that key back for
     * null or empty input, so such input never clears it.
     */
    private String nickname = IdCardType.getDefault().getKey();
    private String email;
    private String signature;
    private boolean verified;
    
    public final String getNickname() {
		return nickname;
	}

	public final void setNickname(final String nickname) {
		this.nickname = TextUtils.isEmpty(nickname) ? IdCardType.getDefault().getKey() : nickname;
	}

	public final String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getSignature() {
		return signature;
	}

	public final void setSignature(String signature) {
		this.signature = signature;
	}

	public final boolean isVerified() {
		return verified;
	}

	public final void setVerified(boolean verified) {
		this.verified = verified;
	}

	@Override
    public String toString() {
        // Only name, phone and portrait go into the string; nickname, email, signature and
        // verified are left out.
        return "name:" + name + ",phone:" + phone + ",portrait:" + portrait;
    }
}
