package com.caltanix.sdk.utils.language.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base of the per-feature language models: one downloaded string set for one model name,
 * language and resource MD5. Subclasses add their string fields and their own table; these
 * columns are part of each of them. Gson and ORMLite fill it through the no-argument constructor.
 */
@DatabaseTable(tableName = "base_language_model")
public class BaseLanguageModel {

    /** Column of {@link #model}. */
    public static final String COLUMN_MODEL = "model";
    /** Column of {@link #languageCode}. */
    public static final String COLUMN_LANGUAGE_CODE = "language_code";
    /** Column of {@link #languageMd5}. */
    public static final String COLUMN_LANGUAGE_MD5 = "language_md5";

    /**
     * generatedId: the database assigns the id when the row is created, and an id of 0 counts as
     * not yet set.
     */
    @DatabaseField(generatedId = true)
    protected int id;
    /**
     * Column names come from the public constants so that queries on any subclass's table use the
     * same names.
     */
    @DatabaseField(columnName = COLUMN_LANGUAGE_CODE)
    protected String languageCode;
    @DatabaseField(columnName = COLUMN_LANGUAGE_MD5)
    protected String languageMd5;
    @DatabaseField(columnName = COLUMN_MODEL)
    protected String model;

    /** Empty model, for ORMLite and Gson. */
    public BaseLanguageModel() {
    }

    /**
     * @param id           row id; 0 lets the database assign one.
     * @param languageCode language code, e.g. "en".
     * @param languageMd5  MD5 of the resource set the strings came from.
     * @param model        name of the feature the strings belong to.
     */
    public BaseLanguageModel(int id, String languageCode, String languageMd5, String model) {
        // Passing 0 as id lets ORMLite create a new row; any other value names an existing row.
        this.id = id;
        this.languageCode = languageCode;
        this.languageMd5 = languageMd5;
        this.model = model;
    }

    /** @return the row id. */
    public int getId() {
        return id;
    }

    /** @param id the row id. */
    public void setId(int id) {
        this.id = id;
    }

    /** @return the language code. */
    public String getLanguageCode() {
        return languageCode;
    }

    /** @param languageCode the language code. */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /** @param languageMd5 the resource MD5. */
    public void setLanguageMd5(String languageMd5) {
        this.languageMd5 = languageMd5;
    }

    /** @return the feature (model) name. */
    public String getModel() {
        return model;
    }

    /** @param model the feature (model) name. */
    public void setModel(String model) {
        this.model = model;
    }
}
