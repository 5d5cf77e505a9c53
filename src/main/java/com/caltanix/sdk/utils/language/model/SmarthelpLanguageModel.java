/*
 * Persists one language's help-screen strings as a row in the "smarthelp_language_model" table,
 * holding four text columns beside the id, language code, md5 and model kept by BaseLanguageModel.
 * The same class is the Gson target for the downloaded language JSON. Gson matches JSON keys
 * against the Java field names, such as networkError, while the database uses the snake_case
 * column names, so renaming a field changes the JSON key it reads.
 */
package com.caltanix.sdk.utils.language.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "smarthelp_language_model")
public class SmarthelpLanguageModel extends BaseLanguageModel implements Serializable {

    @DatabaseField(columnName = "network_error")
    public String networkError;
    @DatabaseField(columnName = "retry")
    public String retry;
    @DatabaseField(columnName = "new_msg_alert")
    public String newMsgAlert;
    @DatabaseField(columnName = "view_detail")
    public String viewDetail;

    /**
     * ORMLite builds rows through a no-argument constructor, so this must stay.
     */
    public SmarthelpLanguageModel() {

    }

    /**
     * The first four arguments go to BaseLanguageModel; the rest fill this class's columns.
     */
    public SmarthelpLanguageModel(int id, String languageCode, String languageMd5, String model, String networkError, String retry, String newMsgAlert, String viewDetail) {
        super(id, languageCode, languageMd5, model);
        this.networkError = networkError;
        this.retry = retry;
        this.newMsgAlert = newMsgAlert;
        this.viewDetail = viewDetail;
    }

    public String getNetworkError() {
        return networkError;
    }

    public void setNetworkError(String networkError) {
        this.networkError = networkError;
    }

    public String getRetry() {
        return retry;
    }

    public void setRetry(String retry) {
        this.retry = retry;
    }

    public String getNewMsgAlert() {
        return newMsgAlert;
    }

    public void setNewMsgAlert(String newMsgAlert) {
        this.newMsgAlert = newMsgAlert;
    }

    public String getViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(String viewDetail) {
        this.viewDetail = viewDetail;
    }

    @Override
    public String toString() {
        // id, languageCode, languageMd5 and model are read directly from the base class fields.
        return "SmarthelpLanguageModel{" +
                "networkError='" + networkError + '\'' +
                ", retry='" + retry + '\'' +
                ", newMsgAlert='" + newMsgAlert + '\'' +
                ", viewDetail='" + viewDetail + '\'' +
                ", id=" + id +
                ", languageCode='" + languageCode + '\'' +
                ", languageMd5='" + languageMd5 + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
