package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A Huawei in-app purchase not yet delivered: its purchase data and signature, the product and the
 * game's through cargo.
 */
@DatabaseTable(tableName = "huawei_iap")
public class HuaweiIapBean {

    /** Row id. */
    @DatabaseField(generatedId = true)
    public int id;
    /** The purchase data JSON. */
    @DatabaseField(columnName = "purchase_data", dataType = DataType.LONG_STRING)
    public String purchaseData;
    /** The signature of the purchase data. */
    @DatabaseField(columnName = "signature", dataType = DataType.LONG_STRING)
    public String signature;
    /** The product bought. */
    @DatabaseField(columnName = "product_id")
    public String productId;
    /** The game's data for the order. */
    @DatabaseField(columnName = "through_cargo")
    public String throughCargo;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public HuaweiIapBean() {
    }
}
