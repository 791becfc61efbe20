/*
 * Plain holder for one blacklisted user's avatar URL, nickname, phone and numeric sdid.
 */
package com.quararex.youni.wine.modules.userlist;

public class BlackListUserInfo {
    String headImgUrl;
    String nickname;
    String phone;
    long sdid;

    public BlackListUserInfo() {
    }
}
