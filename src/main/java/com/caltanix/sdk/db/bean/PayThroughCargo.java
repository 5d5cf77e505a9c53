package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The game's through cargo of a payment order, kept with the product and the payment server's
 * order id so that it can be handed back when the purchase is delivered later.
 */
@DatabaseTable(tableName = "pay_through_cargo")
public class PayThroughCargo {

    /** Row id. */
    @DatabaseField(generatedId = true)
    public int id;
    /** The buyer's user id. */
    @DatabaseField(columnName = "uid")
    public String uid;
    /** The product bought. */
    @DatabaseField(columnName = "product_id")
    public String productId;
    /** The payment server's order id. */
    @DatabaseField(columnName = "provider_order_id")
    public String providerOrderId;
    /** The game's data for the order. */
    @DatabaseField(columnName = "through_cargo")
    public String throughCargo;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public PayThroughCargo() {
    }
}
