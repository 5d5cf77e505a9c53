package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A batch of BI events kept in the database while the game is offline: the newline-joined events
 * of one tag, when they were saved, and the user they belong to.
 */
@DatabaseTable(tableName = "bi_bean")
public class BiBean {

    /**
     * Generated by the database on insert; stays 0 on a bean that has never been saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Stored as LONG_STRING because one batch holds many newline-joined events and can outgrow an
     * ordinary string column.
     */
    @DatabaseField(columnName = "bi_json", dataType = DataType.LONG_STRING)
    private String biJson;
    @DatabaseField(columnName = "time_stamp")
    private long timeStamp;
    @DatabaseField(columnName = "tag")
    private String tag;
    /**
     * May be null, so lookups by user have to allow for rows without one.
     */
    @DatabaseField(columnName = "fpid")
    private String fpid;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public BiBean() {
    }

    /** @return the row id */
    public int getId() {
        return id;
    }

    /** @param biJson the newline-joined events */
    public void setBiJson(String biJson) {
        this.biJson = biJson;
    }

    /** @param timeStamp when the batch was saved */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** @return the tag suffix of the events' queue */
    public String getTag() {
        return tag;
    }

    /** @param tag the tag suffix of the events' queue */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /** @return the user the events belong to, or null */
    public String getFpid() {
        return fpid;
    }

    /** @param fpid the user the events belong to */
    public void setFpid(String fpid) {
        this.fpid = fpid;
    }
}
