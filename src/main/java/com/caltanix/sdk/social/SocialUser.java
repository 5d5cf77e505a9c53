/*
 * Value holder for one social account, serialized two ways over any extra parameters. toJson gives
 * the full login form with credentials. toUserInfoJson gives only the display fields.
 */
package com.caltanix.sdk.social;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser {
    private String uid;
    private String name;
    private String gender;
    private String email;
    private String pic;
    /**
     * Set only by the constructor; macKey and kid come later through their setters.
     */
    private String accessToken;
    private String macKey;
    private String kid;

    /**
     * Stored by reference, not copied. setExtraParams ignores null, so once set it cannot be
     * cleared back to null.
     */
    private HashMap<String, Object> extraParams;

    public SocialUser(String uid, String pic, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPic() {
        return pic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(String macKey) {
        this.macKey = macKey;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public void setExtraParams(HashMap<String, Object> params) {
        if (params != null) extraParams = params;
    }

    public JSONObject toJson() {
        try {
            JSONObject json;
            // Extra entries go in first, so the fixed fields below overwrite same-named extras.
            // org.json's put with a null value removes the key, so a null uid also drops any extra
            // "uid".
            if (extraParams != null) json = new JSONObject(extraParams);
            else json = new JSONObject();
            json.put("uid", uid);
            json.put("pic", pic);
            json.put("name", name);
            json.put("gender", gender);
            json.put("email", email);
            json.put("access_token", accessToken);
            // mac_key and kid appear only when non-empty, so their keys are absent rather than
            // blank.
            if (!TextUtils.isEmpty(macKey)) {
                json.put("mac_key", macKey);
            }
            if (!TextUtils.isEmpty(kid)) {
                json.put("kid", kid);
            }

            return json;
        } catch (JSONException e) {
            // Returns null instead of throwing, so callers must handle a null result.
            return null;
        }
    }

    /**
     * Leaves out uid, email, the token, mac_key and kid, though extras may still carry any keys.
     */
    public JSONObject toUserInfoJson() {
        try {
            JSONObject json;
            if (extraParams != null) json = new JSONObject(extraParams);
            else json = new JSONObject();
            json.put("pic", pic);
            json.put("name", name);
            json.put("gender", gender);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
