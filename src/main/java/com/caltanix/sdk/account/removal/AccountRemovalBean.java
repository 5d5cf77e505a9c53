package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Outcome of one removal request (revoke, CN removal, ID-card check): whose account, its removal
 * status and the error, which is null on success.
 */
public class AccountRemovalBean {
    /**
     * Account the result is about.
     */
    public String fpid;
    /**
     * Removal status used by the global service.
     */
    public CGAccountRemoveGeneralStatus accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
    /**
     * Removal status code of the China service; -99 when unknown.
     */
    public int accountRemoveStatus = -99;
    /**
     * Null on success.
     */
    public CGError error;

    /**
     * The result as JSON: fpid, code_general (see {@link CGAccountRemoveGeneralStatus#statusToInt}),
     * code and, on failure, error as an object.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fpid", fpid);
        jsonObject.addProperty("code_general", CGAccountRemoveGeneralStatus.statusToInt(accountRemoveGeneralStatus));
        jsonObject.addProperty("code", accountRemoveStatus);
        // The error key is written only when there is an error whose JSON is non-null, so a
        // success result has no error key at all.
        if (error != null) {
            String errorJson = error.toJsonString();
            if (errorJson != null) {
                // The error's JSON is parsed again so that it nests as an object, not as a quoted
                // string.
                jsonObject.add("error", JsonParser.parseString(errorJson));
            }
        }
        return jsonObject.toString();
    }
}
