package com.caltanix.sdk.account.bean;

/**
 * Input for mobile registration, binding and password reset: the number with its country
 * calling code, the SMS code and the password.
 */
public class MobileLoginBean {
    /**
     * Mobile number without the calling code.
     */
    public String mobile;
    /**
     * SMS verification code.
     */
    public String code;
    /**
     * Country calling code of the number.
     */
    public String csc;
    /**
     * Account password.
     */
    public String password;
}
