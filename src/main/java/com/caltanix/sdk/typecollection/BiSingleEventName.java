package com.caltanix.sdk.typecollection;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * @detail CG Data - single event name Enumeration
 */
public enum BiSingleEventName implements Proguard {

    /**
     * CG internal event, defined by dp to distribute incoming 'bi' data to internal dp storage component.
     *
     * Field:
     * collection_data: a json object with 'tag', 'key' and 'data' filed
     */
    sdk_collection         ("sdk.data.eventcollection",    "80d10d6b678e0dc225046d767abc81a4"),  // 80d10d6b678e0dc225046d767abc81a4

    /**
     * Cmp user accept privacy policy event.
     *
     * Field:
     *   useraction:   implicite invalid at present
     *   result:   true: if paass; false: if not pass
     *   result_code: -1: success; 0: fail;1:priviate policy did not show;2:priviate policy not built in console;3:region not in console
     */
    accepted_privacy_v     ("com.cmpdata.useraction",     "e7da96e182b179d66dff404ab2aed5c5"),  //  e7da96e182b179d66dff404ab2aed5c5

    /**
     * Cmp user commit event.
     *
     * Field:
     *   useraction: "ump_error","ump_detect_region",            //UMP Detected error
     *             "ump_consent_info","ump_form_load_failed",      //form load failed
     *             "ump_consent_info","ump_form_load_succeeded",   //form load succeeded
     *             "ump_consent_info","ump_show_form",             //show UMP form
     *             "ump_consent_info","ump_consent_status_success",//UMP userconsent result success
     *             "ump_consent_info","ump_consent_status_failed", //UMP userconsent result failed
     *   result:  "EEA","not_EEA","unknown",  //UMP detected: region
     *   result_code:  "ump_ttd", "ump_normal", //ump_ttd: show ump after ump_ttd days pass, ump_normal: show ump normal process
      */
    ump_user_commit     ("com.cmpdata.useraction",     "e7da96e182b179d66dff404ab2aed5c5"),
    /**
     * Shares its tag and key with the two entries above, so all three CMP events arrive under the
     * same tag and key and are told apart only by the enum name.
     */
    cmp_user_commit     ("com.cmpdata.useraction",     "e7da96e182b179d66dff404ab2aed5c5"),  //  e7da96e182b179d66dff404ab2aed5c5

    /**
     * Event commit by AdjustMarketingAgency
     *
     * Field:
     *  data: "attribution": Adjust attribution data set, string;
     *        "fpid": FB publisher id, string;
     *        "adid": Adjust user id, string;
     */
    self_attribution_event("attribution.event",       "1c4fd9efc766540fccca616e4e1bbd51"),   //  1c4fd9efc766540fccca616e4e1bbd51

    /**
     * Event commit by push back
     *
     * Field:
     *  data: "message_id": Message id matching serverid + time response from server, string;
     *        "source": push source/channel, string;
     *        "fpid": FB publisher id, string;
     */
    delivered       ("sdk.push.eventhook",         "3230c289efe42df209337c1ea2927af0"),   //  3230c289efe42df209337c1ea2927af0
    /**
     * Shares its tag and key with delivered; the two push hook events differ only by the enum
     * name.
     */
    open           ("sdk.push.eventhook",         "3230c289efe42df209337c1ea2927af0"),    //  3230c289efe42df209337c1ea2927af0

    /**
     * Custom event commit by Adrevdata api or internal Sdk component.
     *
     * Field:
     *   adrevenue: double, total revenue amount
     *   currency: string, total revenue currency
     *   data: dici, extra parameter
     */
    ad_revdata           ("sdk.data.adrevdata",    "d3ee4ed37e5e469b0436c3416175e7a0"),   // d3ee4ed37e5e469b0436c3416175e7a0

    /**
     * Shortlink event
     *
     * Field:
     *   fpid: string, facebook publisher id
     *   shorten_url: string, facebook complete shortlink
     */
    redeem_shortLink           ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"), //9e6175bf002c487a5e33bda11c7bac38
    /**
     * All shortlink entries, including the fb image ones below, share one tag and key, so a
     * consumer keyed on tag or key alone cannot tell them apart.
     */
    share_shortlink            ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"),
    installed_from_shortlink   ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"),
    login_from_shortlink       ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"),

    /**
     * Shortlink event with fb image
     *
     * Field:
     *   fpid: string, facebook publisher id
     *   image_name: string, facebook complete shortlink
     */
    redeem_fb_shareImage           ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"),  //9e6175bf002c487a5e33bda11c7bac38
    share_fb_shareImage            ("sdk.short.share",       "9e6175bf002c487a5e33bda11c7bac38"),

    /**
     * dp cgsid collection event, defined by dp to collect the singleton useract cgsid
     *
     * Field:
     * key:button click type
     * value:rc build
     */
    cgsid_button_click("dp.cgsid.data","aa44c0fea5fbb7cc09e1c29c26cbccf1")
     ;

    /**
     * These fields are public and not final, so any caller can change the tag or key of a
     * constant, and the change is seen everywhere for the life of the process.
     */
    public String mtag;
    public String mkey;
    /**
     * Each constant pairs a dotted tag with a 32 character hex key; entries that send to the same
     * destination repeat the same pair.
     */
    BiSingleEventName(String tag, String key) {
        mtag = tag;
        mkey = key;
    }

    /**
     * Returns the current field value, which may differ from the constructor argument if mkey was
     * reassigned.
     */
    public String getKey() {return mkey;}
    public String getTag() {return  mtag;}
}
