package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.suiteproxy.MinorPrivacy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The compliance suite's minor-privacy part, started by {@code CGSdk.preInitMinorPrivacy} (through reflection) with
 * the game's {@code minor_privacy} config. It serves {@link CGMinorPrivacyService} (the age info the account module
 * passes on at login and clears at logout) and is the {@link MinorPrivacy} delegate of
 * {@link CGSPrivacyDataManager}: the identifiers named in the config's {@code privacy_data_list} are withheld (an
 * empty string) while the user is a minor without parental consent. The age info is kept in local storage under the
 * keys the help center reads.
 */
public class CGMinorprivacyHelper implements MinorPrivacy, CGMinorPrivacyService, Proguard {
    private static final String TAG = "CGMinorprivacyHelper";
    private static final String KEY_AGE_TAG = "CGSDK_age_tag";
    private static final String KEY_ADULT_TAG = "CGSDK_adult_tag";
    private static final String KEY_PARENTS_AUTHORIZED = "CGSDK_parents_authorized";
    /** The adult tag of a minor (-1 unknown, 1 adult). */
    private static final int MINOR = 0;
    /** The parents-authorized tag when consent is given (also the default). */
    private static final int AUTHORIZED = 1;

    /**
     * Built eagerly with the class, so getInstance needs no locking.
     */
    private static final CGMinorprivacyHelper instance = new CGMinorprivacyHelper();

    /**
     * Volatile and replaced whole by an unmodifiable list, so readers on other threads see either
     * the old or the new list, never a half-filled one.
     */
    private volatile List<String> privacyDataList = Collections.emptyList();

    private CGMinorprivacyHelper() {
    }

    /** @return the single helper */
    public static CGMinorprivacyHelper getInstance() {
        return instance;
    }

    /**
     * Reads the config, registers the helper as the {@link CGMinorPrivacyService} and installs it as the privacy
     * data delegate.
     *
     * @param config the minor_privacy config; null keeps an empty withheld list
     */
    public void initialize(JSONObject config) {
        List<String> list = new ArrayList<>();
        // A missing config or array leaves the list empty, so nothing is withheld. A non-string
        // entry is kept as its string form.
        JSONArray names = config == null ? null : config.optJSONArray("privacy_data_list");
        for (int i = 0; names != null && i < names.length(); i++) {
            list.add(names.optString(i));
        }
        // The list is set before the helper is registered and installed, so the first delegate
        // call already sees the configured names.
        privacyDataList = Collections.unmodifiableList(list);
        ServiceManager.register(CGMinorPrivacyService.class, this);
        CGSPrivacyDataManager.getInstance().setMinorPrivacy(this);
        log(CGLog.LogLevel.d, "initialize, privacy_data_list:" + list);
    }

    /**
     * Stores the account's compliance info.
     *
     * @param userAge  the adult status (-1 unknown, 0 minor, 1 adult)
     * @param minor    the age phase
     * @param category the parental consent status (1 given)
     */
    @Override
    public void setMinorPrivacyInfo(int userAge, int minor, int category) {
        // userAge is stored as the adult tag, minor as the age tag, and category as the
        // parents-authorized tag.
        setAdult(userAge);
        setAgeTag(minor);
        setParentsAuthorized(category);
        log(CGLog.LogLevel.d, "setMinorPrivacyInfo adult:" + userAge + " age:" + minor + " authorized:" + category);
    }

    /** Forgets the stored compliance info, so the defaults apply again. */
    @Override
    public void clearMinorPrivacyInfo() {
        Context context = ContextConstantUtils.getActiveContext();
        // After the wipe the getters give their defaults (age tag 0, adult -1, authorized 1), so
        // nothing is withheld.
        LocalStorageUtils.wipe(context, KEY_AGE_TAG);
        LocalStorageUtils.wipe(context, KEY_ADULT_TAG);
        LocalStorageUtils.wipe(context, KEY_PARENTS_AUTHORIZED);
        log(CGLog.LogLevel.d, "clearMinorPrivacyInfo");
    }

    @Override
    public String getAndroidID() {
        return withheld("android_id") ? "" : DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
    }

    @Override
    public String getOsVersion() {
        return withheld("os_version") ? "" : DeviceUtils.getOsVersion();
    }

    @Override
    public String getDeviceName() {
        return withheld("device_name") ? "" : DeviceUtils.getDeviceName();
    }

    @Override
    public String getCarrier() {
        return withheld("carrier") ? "" : SystemUtil.getCarryName();
    }

    @Override
    public String getUserAgent() {
        return withheld("user_agent") ? "" : SystemUtil.getWebAgent();
    }

    @Override
    public String getAdjustId() {
        if (withheld("adjust_id")) {
            return "";
        }
        // Null when no id is stored under this key.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "FP_MARKETING_ADJUST_ID", null);
    }

    @Override
    public String getGoogleAdId() {
        if (withheld("google_ad_id")) {
            return "";
        }
        // Calls CGBi.getGooglePlayAdId by name through reflection, so this class has no
        // compile-time reference to CGBi.
        return (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
    }

    @Override
    public String getFAID() {
        return withheld("faid") ? "" : (String) ContextConstantUtils.getNormalKV("cg_faid");
    }

    @Override
    public String getPushToken() {
        return withheld("push_token") ? "" : (String) ContextConstantUtils.getNormalKV("CGSDK_push_token");
    }

    @Override
    public void setAgeTag(int ageTag) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_AGE_TAG, ageTag);
    }

    @Override
    public void setAdult(int b) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADULT_TAG, b);
    }

    @Override
    public void setParentsAuthorized(int parentsAuthorized) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_PARENTS_AUTHORIZED, parentsAuthorized);
    }

    @Override
    public int getAgeTag() {
        return LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), KEY_AGE_TAG, 0);
    }

    @Override
    public int getAdult() {
        return LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), KEY_ADULT_TAG, -1);
    }

    @Override
    public int getParentsAuthorized() {
        // The default of 1 means withholding needs an explicit non-1 consent value to be stored.
        return LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), KEY_PARENTS_AUTHORIZED, AUTHORIZED);
    }

    /** @return the identifiers the config withholds from a minor without parental consent */
    @Override
    public List<String> getPrivacyDataList() {
        return privacyDataList;
    }

    /** A listed identifier is withheld while the user is a minor whose parents have not consented. */
    private boolean withheld(String dataName) {
        // Example: with the list ["android_id"], adult 0 and authorized 0, the Android ID is
        // returned as "". With adult -1 (unknown) or authorized 1, the real one is returned. The
        // list check runs first, so unlisted names skip the storage reads.
        return privacyDataList.contains(dataName) && getAdult() == MINOR && getParentsAuthorized() != AUTHORIZED;
    }

    private void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                .logLevel(level).logs(message).build());
    }
}
