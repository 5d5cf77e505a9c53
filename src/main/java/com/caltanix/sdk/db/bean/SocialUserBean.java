package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A social account linked to an SDK user: the social platform, the account's id on it and its
 * display name.
 */
@DatabaseTable(tableName = "social_user")
public class SocialUserBean {

    /** Row id. */
    @DatabaseField(generatedId = true)
    public int id;
    /** The SDK user id. */
    @DatabaseField(columnName = "fpid")
    public String fpid;
    /** The social platform, for example "facebook". */
    @DatabaseField(columnName = "social_type")
    public String socialType;
    /** The account's id on the platform. */
    @DatabaseField(columnName = "social_id")
    public String socialId;
    /** The account's display name. */
    @DatabaseField(columnName = "name")
    public String name;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public SocialUserBean() {
    }
}
