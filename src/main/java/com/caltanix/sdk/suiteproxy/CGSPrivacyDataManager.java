/*
 * Process-wide singleton that answers device, advertising and minor-age queries. Every method
 * forwards to the installed MinorPrivacy delegate when one is set, and otherwise uses a local
 * fallback. Without a delegate, the string getters read device utilities, local storage, a
 * reflective call or a key-value store. Setters are dropped and the age getters return fixed
 * defaults until setMinorPrivacy supplies a delegate, which then answers all later calls.
 */
package com.caltanix.sdk.suiteproxy;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.List;

public class CGSPrivacyDataManager implements MinorPrivacy{

    /**
     * Created once in the static initializer; with the private constructor, getInstance always
     * hands out this same object.
     */
    private static final CGSPrivacyDataManager instance;
    static {
        instance = new CGSPrivacyDataManager();
    }

    /**
     * Null means fallback mode. Replacing or clearing it switches the source for every later call,
     * and the switch carries no state over.
     */
    private MinorPrivacy minorPrivacy;

    public void setMinorPrivacy(MinorPrivacy minorPrivacy) {
        this.minorPrivacy = minorPrivacy;
    }

    /**
     * Public cache fields: a non-empty value preset here by any caller is returned by the getters
     * without a lookup.
     */
    public String adjustId;
    public String googlePlayAdId;

    private CGSPrivacyDataManager() {
    }

    public static CGSPrivacyDataManager getInstance() {
        return instance;
    }

    @Override
    public String getAndroidID(){
        if (minorPrivacy == null) {
            return DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
        } else {
            return minorPrivacy.getAndroidID();
        }
    }

    @Override
    public String getOsVersion(){
        if (minorPrivacy == null) {
            return DeviceUtils.getOsVersion();
        } else {
            return minorPrivacy.getOsVersion();
        }
    }

    @Override
    public String getDeviceName(){
        if (minorPrivacy == null) {
            return DeviceUtils.getDeviceName();
        } else {
            return minorPrivacy.getDeviceName();
        }
    }

    @Override
    public String getCarrier() {
        if (minorPrivacy == null) {
            return SystemUtil.getCarryName();
        } else {
            return minorPrivacy.getCarrier();
        }
    }

    @Override
    public String getUserAgent() {
        if (minorPrivacy == null) {
            return SystemUtil.getWebAgent();
        } else {
            return minorPrivacy.getUserAgent();
        }
    }

    @Override
    public String getAdjustId() {
        if (minorPrivacy == null) {
            // Storage is read on every call while the cached value is null or empty, so a missing
            // key costs a lookup each time; the null default makes an absent key return null.
            if (TextUtils.isEmpty(adjustId)) {
                adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "FP_MARKETING_ADJUST_ID", null);
            }
            return this.adjustId;
        }
        return minorPrivacy.getAdjustId();
    }

    @Override
    public String getGoogleAdId() {
        if (minorPrivacy == null) {
            if (TextUtils.isEmpty(this.googlePlayAdId)) {
                // The class and method are looked up by name at run time, and the result is cast
                // to String. As with adjustId, only a non-empty result stops later calls from
                // repeating the lookup.
                this.googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
            }
            return googlePlayAdId;
        }
        return minorPrivacy.getGoogleAdId();
    }


    @Override
    public String getFAID() {
        // Unlike the ad ids, this value is not cached: each call without a delegate reads the
        // key-value store again.
        if (minorPrivacy!= null) {
            return minorPrivacy.getFAID();
        }
        return (String)ContextConstantUtils.getNormalKV("cg_faid");
    }

    @Override
    public String getPushToken() {
        if (minorPrivacy != null) {
            return minorPrivacy.getPushToken();
        }
        return (String)ContextConstantUtils.getNormalKV("CGSDK_push_token");
    }

    @Override
    public void setAgeTag(int ageTag) {
        // Without a delegate the value is discarded, not stored, so a delegate installed later
        // never sees ages set before it.
        if (minorPrivacy == null) {
            return;
        }
        minorPrivacy.setAgeTag(ageTag);
    }

    @Override
    public void setAdult(int b) {
        if (minorPrivacy == null) {
            return;
        }
        minorPrivacy.setAdult(b);
    }

    @Override
    public void setParentsAuthorized(int parentsAuthorized) {
        if (minorPrivacy == null) {
            return;
        }
        minorPrivacy.setParentsAuthorized(parentsAuthorized);
    }

    @Override
    public int getAgeTag() {
        if (minorPrivacy == null) {
            return 0;
        }
        return minorPrivacy.getAgeTag();
    }

    @Override
    public int getAdult() {
        // The fallback is -1 here but 0 for getAgeTag and getParentsAuthorized, so callers must
        // check each getter against its own default.
        if (minorPrivacy == null) {
            return -1;
        }
        return minorPrivacy.getAdult();
    }

    @Override
    public int getParentsAuthorized() {
        if (minorPrivacy == null) {
            return 0;
        }
        return minorPrivacy.getParentsAuthorized();
    }

    @Override
    public List<String> getPrivacyDataList() {
        if (minorPrivacy == null) {
            // Returns null rather than an empty list when there is no delegate, so callers must
            // null-check before iterating.
            return null;
        }
        return minorPrivacy.getPrivacyDataList();
    }
}
