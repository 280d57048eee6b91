package com.selvodex.pwsdk.util;

/**
 * The logged-in account, read with Gson from the "c" object of a login reply.
 */
public class PW_UserInfo {
    public String user_id;
    public String token;
    public String game_pack_id;

    public String getToken() {
        return token;
    }
}
