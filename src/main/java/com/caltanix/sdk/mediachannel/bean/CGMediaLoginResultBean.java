/*
 * Plain holder for the result, name, id and message of a media channel login.
 */
package com.caltanix.sdk.mediachannel.bean;

public class CGMediaLoginResultBean {

    public String result;
    public String name;
    public String id;
    public String msg;

}
