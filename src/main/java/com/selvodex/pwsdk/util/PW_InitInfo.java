package com.selvodex.pwsdk.util;

import java.util.List;

/**
 * The settings of the api/initialize reply, read with Gson from its "c" object.
 */
public class PW_InitInfo {
    public int open_register;
    public int open_tourist_login;
    public int open_fb_login;
    public int open_gg_login;
    public String marquee;
    public String marquee_url;
    public List<String> payment_type;
}
