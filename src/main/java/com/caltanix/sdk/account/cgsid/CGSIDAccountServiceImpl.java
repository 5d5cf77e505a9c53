/*
 * Implements the CGSID account service by forwarding the code, bind and switch calls to the
 * CGAccountGlobalPresenter singleton. It derives the bind-status answer from fetched account info.
 */
package com.caltanix.sdk.account.cgsid;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.api.CGSIDAccountService;
import com.caltanix.sdk.api.model.CGSIDCode;

import org.json.JSONObject;

public class CGSIDAccountServiceImpl implements CGSIDAccountService {

    @Override
    public void getCGSIDCode(CGResultCallback<CGSIDCode> callback) {
        CGAccountGlobalPresenter.getInstance().getCGSIDCode(callback);
    }

    @Override
    public void tryBindCGSID(String ticket, String code, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().tryBindCGSID(ticket,code, callback);
    }

    @Override
    public void trySwitchCGSID(String ticket, String code, CGResultCallback<JSONObject> callback) {
        CGAccountGlobalPresenter.getInstance().trySwitchCGSID(ticket,code, callback);
    }

    @Override
    public void checkCGSIDBindStatus(CGResultCallback<Boolean> callback) {
        // Fetches account info and reduces it to one boolean, passing an error straight through to
        // onFailed.
        CGAccountGlobalPresenter.getInstance().getAccountInfo(new CGAccount.AccountInfoCallback() {
            @Override
            public void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error) {
                if (error != null) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    return;
                }
                // Starts at true and turns false only when a social entry of type Cgsid is found;
                // a null accountInfo therefore yields true.
                boolean status = true;
                if (accountInfo != null) {
                    for (CGAccountInfo.SocialDetail socialDetail : accountInfo.getSocialDetail()) {
                        // Null entries are skipped, and the first Cgsid match ends the scan.
                        if (socialDetail != null && CGAccountType.Cgsid.equals(socialDetail.getType())) {
                            status = false;
                            break;
                        }
                    }
                }
                // A null callback means the result is discarded without error.
                if (callback != null) {
                    callback.onSuccess(status);
                }

            }
        });
    }
}
