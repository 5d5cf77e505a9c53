package com.caltanix.sdk.account.bean;

/**
 * 用户绑定的渠道账户信息
 */
public class SessionSocialDetail {
    //渠道账户ID 如facebook的ID
    public String social_id;
    //账户类型 如facebook
    public String social_platform;
    //昵称
    public String nick_name;
}
