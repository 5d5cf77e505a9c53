package com.caltanix.sdk.shortlink;

/**
 * Who asked for a short link or watches for incoming short-link payloads.
 */
public enum CGBuildShortLinkType {
    /** The share links of the dynamiclink (firebase) and adjust deep-link helpers. */
    CGBuildShortLinkTypeFirebase,
    /** The web shop's authorization links. */
    CGBuildShortLinkTypeWebShop
}
