package com.caltanix.sdk.account.bean;

/**
 * One country of the passport server's calling-code list; Gson fills it from the
 * countryCallingCode response, keeping the server's field names.
 */
public class CountryCallingCodeBean {
    /**
     * Country name as the server gives it.
     */
    public String country_name;
    /**
     * Country calling code.
     */
    public String csc;
}
