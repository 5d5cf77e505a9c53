/*
 * Mutable holder for the three strings that make up a CGSID code.
 */
package com.caltanix.sdk.api.model;

/**
 * CGSID Code
 */
public class CGSIDCode {
    public String fpid;
    public String cgsSocialId;
    public String cgsidCode;
}
