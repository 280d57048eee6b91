package com.lantalix.gksdk;

/**
 * The logged-in user, stored as JSON by GKManager.saveUserInfo.
 */
public class GKUserInfo {
    public String gameToken;
    public String openId;
    public String nickname;
    public String accessToken;
    public String refreshToken;
    public String uid;
    public String loginType;
    public boolean isNewUser;
    public boolean isGuest;
}
