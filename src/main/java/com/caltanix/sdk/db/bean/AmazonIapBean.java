package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An Amazon in-app purchase not yet delivered: its receipt, the Amazon user, the product and the
 * game's through cargo.
 */
@DatabaseTable(tableName = "amazon_iap")
public class AmazonIapBean {

    /** Row id. */
    @DatabaseField(generatedId = true)
    public int id;
    /** The purchase receipt id. */
    @DatabaseField(columnName = "receipt_id")
    public String receiptId;
    /** The Amazon user id. */
    @DatabaseField(columnName = "amazon_user_id")
    public String amazonUserId;
    /** The product bought. */
    @DatabaseField(columnName = "product_id")
    public String productId;
    /** The game's data for the order. */
    @DatabaseField(columnName = "through_cargo")
    public String throughCargo;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public AmazonIapBean() {
    }
}
