package com.caltanix.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account session as the game sees it: who is logged in (fpid and session key), with which
 * account type, and the contact and social details known for that login. The one live session is
 * {@link CGLoginSession}; this type is what the account delegate hands to the game.
 */
public abstract class CGSessionBase {

    /**
     * Life cycle of a session. Deactive: nothing is open. Opened: a session is known but not
     * confirmed (a stored one before its check, or one whose check or social login failed).
     * Active: the user is logged in.
     */
    public enum State {
        Deactive,
        Opened,
        Active
    }

    protected String fpid;
    protected String sessionKey;
    protected CGAccountType accountType;
    protected String email;
    protected String mobile;
    protected String csc;
    protected String snsId;
    protected String snsName;
    protected String snsPlatform;
    protected String snsAccessToken;
    /**
     * Session end in epoch seconds; zero or below means no session.
     */
    protected long expireOn;
    /**
     * Starts as Deactive. toJsonString calls state.name() and needs it non-null.
     */
    protected State state = State.Deactive;

    /**
     * Returns the account id (fpid) of the session, or null when there is none.
     */
    public String getFpid() {
        return fpid;
    }

    /**
     * Returns the session key the passport server issued for this login.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns the account type used for the login.
     */
    public CGAccountType getAccountType() {
        return accountType;
    }

    /**
     * Returns the email known for the account, or null.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the mobile number known for the account, or null.
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * Returns the social platform id, written "platform:uid", for a social login.
     */
    public String getSnsId() {
        return snsId;
    }

    /**
     * Returns the display name from the social platform, or null.
     */
    public String getSnsName() {
        return snsName;
    }

    /**
     * Returns the end of the session in epoch seconds; zero or below means no session.
     */
    public long getExpireOn() {
        return expireOn;
    }

    /**
     * True when the user is logged in.
     */
    public boolean isActive() {
        return state == State.Active;
    }

    /**
     * True when a session is open, whether confirmed (Active) or not (Opened).
     */
    public boolean isOpened() {
        // Active also counts as opened.
        return state == State.Opened || state == State.Active;
    }

    /**
     * The session as JSON for the game: fpid, session_key, account_type, email, mobile, csc,
     * sns_id, sns_name, sns_platform, expire_on and state. Keys whose value is unset are left out;
     * the social access token is never included.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, which is how unset fields are left
            // out.
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("account_type", accountType != null ? accountType.name() : null);
            json.put("email", email);
            json.put("mobile", mobile);
            json.put("csc", csc);
            json.put("sns_id", snsId);
            json.put("sns_name", snsName);
            json.put("sns_platform", snsPlatform);
            // expire_on is always written, as 0 when unset.
            json.put("expire_on", expireOn);
            json.put("state", state.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
