package com.caltanix.sdk.account.bean;

/**
 * User-center settings that the China build's user center hands to account removal through
 * {@code CGAccountRemoval.setupUserCenterConfig}. The global build carries it without reading it.
 */
public class CGSUserCenterConfig {
}
