/*
 * Holds the signed-in account and game-role details in memory, filled in piece by piece through
 * the update overloads and setUid. setUid also saves the id to local storage under a recent-user
 * key. reset clears most fields, wipes three stored recent server and level keys, and empties the
 * session key. toString renders the non-empty fields as a JSON string.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Proguard {
    private String uid;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    /**
     * Levels are kept as strings and start as "0", but reset sets them to null, so getLevel and
     * getVipLevel can return null.
     */
    private String level = "0";
    private String vipLevel = "0";
    private boolean isPaidUser;
    private String accountType;
    private String socialId;
    private String email;
    private String uidCreateTs;
    private boolean isNewUser = false;

    public UserInfo() {
    }

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /**
     * Sets the game-role fields; uid and the account fields keep their values.
     */
    public void update(String serverId, String uId, String name, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = serverId;
        this.gameUserId = uId;
        this.gameUserName = name;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

    /**
     * Sets only accountType, socialId and email; every other field keeps its current value.
     */
    public void update(String accountType, String socialId, String email, int level, int vipLevel, boolean isPaidUser) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    /**
     * Sets the same account fields as above plus the uid creation timestamp.
     */
    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Clears the in-memory fields listed here and resets both flags to false; the storage wipes
     * use whatever context ContextConstantUtils reports as active.
     */
    public void reset() {
        Log.d("UserInfo", "reset");
        uid = null;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        isPaidUser = false;
        accountType = null;
        socialId = null;
        email = null;
        isNewUser = false;

        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_SERVERID");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_LEVEL");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_VIPLEVEL");
        ContextConstantUtils.setSessionKey("");
    }

    public void setUid(String uid) {
        // Each call saves the id to local storage, not only to the in-memory field.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", uid);
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    public String getLevel() {
        return level;
    }

    public String getUid() {
        return uid;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getEmail() {
        return email;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    public boolean isIsNewUser() {
        return isNewUser;
    }

    public void setIsNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    /**
     * Empty or null strings are left out, so right after reset only isPaidUser remains, giving
     * {"isPaidUser":false}; uidCreateTs and isNewUser are never written.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            if (!TextUtils.isEmpty(uid)) {
                json.put("uid", uid);
            }

            if (!TextUtils.isEmpty(gameServerId)) {
                json.put("gameServerId", gameServerId);
            }

            if (!TextUtils.isEmpty(gameUserId)) {
                json.put("gameUserId", gameUserId);
            }

            if (!TextUtils.isEmpty(gameUserName)) {
                json.put("gameUserName", gameUserName);
            }

            if (!TextUtils.isEmpty(level)) {
                json.put("level", level);
            }

            if (!TextUtils.isEmpty(vipLevel)) {
                json.put("vipLevel", vipLevel);
            }
            // isPaidUser is always written, since a boolean has no empty state to skip.
            json.put("isPaidUser", isPaidUser);

            if (!TextUtils.isEmpty(accountType)) {
                json.put("accountType", accountType);
            }

            if (!TextUtils.isEmpty(socialId)) {
                json.put("socialId", socialId);
            }

            if (!TextUtils.isEmpty(email)) {
                json.put("email", email);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
