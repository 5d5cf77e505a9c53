/*
 * Checks the privacy data CGSPrivacyDataManager gives other modules: the list of withheld ids, the
 * age tags, and the android id, which reads empty while the tags withhold it. The tags come either
 * straight from CGMinorPrivacyService or from a guest account's age record at login. Tests that
 * set tags clear them or log out in finally, and the stored-config test removes its config the
 * same way. After clearing, getAdult reads -1.
 */
package com.caltanix.sdk.suiteproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.service.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.AccountRoutes;

/**
 * The privacy data other modules read, with the minor privacy that the start sets up from the example game's
 * minor_privacy setting (android_id, google_ad_id, adjust_id and faid withheld from a minor without consent).
 */
@RunWith(RobolectricTestRunner.class)
public class CGSPrivacyDataManagerTest {

    /**
     * Written into the device settings before each test; getAndroidID is compared against it to
     * tell whether the id is withheld.
     */
    private static final String DEVICE_ANDROID_ID = "a1b2c3d4e5f60718";
    /**
     * The manager under test; the service, the login and the stored config change what it returns.
     */
    private final CGSPrivacyDataManager data = CGSPrivacyDataManager.getInstance();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        // Robolectric resets the device's settings between tests; GameHost sets this id only at the first start.
        Settings.Secure.putString(ContextConstantUtils.getActiveContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ANDROID_ID);
    }

    @Test
    public void theStartSetsUpMinorPrivacyFromTheGameSettings() {
        // The start registers the minor privacy service from the game's minor_privacy setting,
        // with the ids in the order that setting lists them.
        assertNotNull(ServiceManager.get(CGMinorPrivacyService.class));
        assertEquals(Arrays.asList("android_id", "google_ad_id", "adjust_id", "faid"), data.getPrivacyDataList());
        assertEquals(DEVICE_ANDROID_ID, data.getAndroidID());
    }

    @Test
    public void theAccountsComplianceInfoWithholdsListedIdsFromAMinorWithoutConsent() {
        CGMinorPrivacyService service = ServiceManager.get(CGMinorPrivacyService.class);
        try {
            // Arguments in order adult, age tag, parents' consent, as the getters read them back:
            // 0, 2, 0 is a minor without consent, so android_id, on the list, reads empty while
            // the OS version, not on it, still reads.
            service.setMinorPrivacyInfo(0, 2, 0);
            assertEquals(0, data.getAdult());
            assertEquals(2, data.getAgeTag());
            assertEquals("", data.getAndroidID());
            assertFalse(data.getOsVersion().isEmpty());

            // Consent 1 with the same adult and age values lifts the withholding.
            service.setMinorPrivacyInfo(0, 2, 1);
            assertEquals(DEVICE_ANDROID_ID, data.getAndroidID());

            // Withheld again, then cleared: clearing alone brings the id back, and getAdult falls
            // to -1.
            service.setMinorPrivacyInfo(0, 2, 0);
            service.clearMinorPrivacyInfo();
            assertEquals(-1, data.getAdult());
            assertEquals(DEVICE_ANDROID_ID, data.getAndroidID());
        } finally {
            // Cleared again in finally so a failed assertion doesn't leave the withholding on for
            // later tests.
            service.clearMinorPrivacyInfo();
        }
    }

    @Test
    public void aLoginOfAnAccountWithAnAgeRecordStoresItsMinorPrivacyTags() {
        // guestLogin returns the account's fpid, which keys the age record; the logout makes the
        // Express login below a new login.
        AccountRoutes.setAgeRecord(AccountCalls.guestLogin(), 0, 2, 0);
        AccountCalls.logout();
        AccountCalls calls = AccountCalls.listen();
        try {
            CGAccount.getInstance().login(CGAccountType.Express);
            calls.await("onLoginSuccess");
            // The test polls for adult 0 rather than reading it at once after onLoginSuccess.
            assertTrue(GameHost.waitFor(() -> data.getAdult() == 0, 10000));
            assertEquals(2, data.getAgeTag());
            assertEquals(0, data.getParentsAuthorized());
            assertEquals("", data.getAndroidID());
        } finally {
            AccountCalls.logout();
        }
    }

    @Test
    public void storedServerConfigComesBeforeTheGameSettings() {
        String pkg = ContextConstantUtils.getActiveContext().getPackageName();
        try {
            // A config stored for the package with its own privacy_data_list takes the place of
            // the game's four ids.
            CGSdk.preInitMinorPrivacy(pkg, "{\"compliancesuite\":{\"minor_privacy\":{\"privacy_data_list\":[\"push_token\"]}}}");
            assertEquals(Arrays.asList("push_token"), data.getPrivacyDataList());
        } finally {
            // Null removes the stored config, and the list falls back to the game's setting, as
            // the last assertion checks.
            CGSdk.preInitMinorPrivacy(pkg, null);
        }
        assertEquals(Arrays.asList("android_id", "google_ad_id", "adjust_id", "faid"), data.getPrivacyDataList());
    }
}
