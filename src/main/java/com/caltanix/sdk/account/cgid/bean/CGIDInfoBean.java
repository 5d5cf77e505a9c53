package com.caltanix.sdk.account.cgid.bean;

/**
 * The CGID web account linked to the logged-in account, as the CGID server's code check returns
 * it under "cgid_info"; Gson fills it, keeping the server's field names.
 */
public class CGIDInfoBean {
    /**
     * The CGID.
     */
    public String cgid;
    /**
     * Display name of the CGID account.
     */
    public String nick_name;
    /**
     * Avatar URL of the CGID account.
     */
    public String avatar;
}
