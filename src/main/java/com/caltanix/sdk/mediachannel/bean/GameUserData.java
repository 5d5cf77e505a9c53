package com.caltanix.sdk.mediachannel.bean;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Game role data handed to a China media-channel plugin
 * ({@code CGAbstractMediaChCore.submitGameUserData}). The game may set it through
 * {@code CGSdk.setGameUserData}; the SDK fills it from the user info on each update.
 * All values are strings, as the channel plugins take them.
 */
public class GameUserData implements Proguard {
    /**
     * All fields stay null until set; nothing here fills in defaults.
     */
    private String lv;
    private String roleId;
    private String roleName;
    private String vip;
    private String zoneId;
    private String roleCreateTime;

    /** Empty role data. */
    public GameUserData() {
    }

    /** @return the role level. */
    public String getLv() {
        return lv;
    }

    /** @param lv the role level. */
    public void setLv(String lv) {
        this.lv = lv;
    }

    /** @return the role id. */
    public String getRoleId() {
        return roleId;
    }

    /** @param roleId the role id. */
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /** @return the role name. */
    public String getRoleName() {
        return roleName;
    }

    /** @param roleName the role name. */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /** @return the VIP level. */
    public String getVip() {
        return vip;
    }

    /** @param vip the VIP level. */
    public void setVip(String vip) {
        this.vip = vip;
    }

    /** @return the game server (zone) id. */
    public String getZoneId() {
        return zoneId;
    }

    /** @param zoneId the game server (zone) id. */
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /** @return the role creation time, "0" when unknown. */
    public String getRoleCreateTime() {
        // Returns null when never set; the "0" must come from whoever fills this in.
        return roleCreateTime;
    }

    /** @param roleCreateTime the role creation time. */
    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    @Override
    public String toString() {
        // Unset fields print as 'null'. Every field, the role name included, goes into the text.
        return "GameUserData{lv='" + lv + "', roleId='" + roleId + "', roleName='" + roleName
                + "', vip='" + vip + "', zoneId='" + zoneId + "', roleCreateTime='" + roleCreateTime + "'}";
    }
}
