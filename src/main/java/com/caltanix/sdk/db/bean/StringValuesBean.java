package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's localized string table of one language, as one database row keyed by the resource md5
 * and the language code. It is built from the "resources.string" array of an fp__strings.xml
 * converted to JSON, whose entries hold the string's "name" and its text under "content".
 */
@DatabaseTable(tableName = "string_values")
public class StringValuesBean {

    /** Column of the resource md5. */
    public static final String COLUMN_MD5 = "md5";
    /** Column of the language code. */
    public static final String COLUMN_LANG_CODE = "lang_code";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = COLUMN_MD5)
    private String md5;
    @DatabaseField(columnName = COLUMN_LANG_CODE)
    private String langCode;
    /** The strings as a JSON object of name to text. */
    @DatabaseField(columnName = "strings", dataType = DataType.LONG_STRING)
    private String strings;

    /**
     * The account welcome message, with "{}" where the user's name goes; null when the table has
     * none.
     */
    @DatabaseField(columnName = "fp__account_login_welcome")
    public String fp__account_login_welcome;

    /**
     * Not a column. The JSON constructor fills it, but it is null after ORMLite loads a row, so
     * getResourceString rebuilds it from strings on first use.
     */
    private Map<String, String> values;

    /**
     * Needed by ORMLite, which fills the fields after construction.
     */
    public StringValuesBean() {
    }

    /**
     * @param md5      the md5 of the resource the strings come from
     * @param langCode the language code, for example "en" or "zh-rTW"
     * @param strings  the string entries; entries without a name are skipped
     */
    public StringValuesBean(String md5, String langCode, JSONArray strings) {
        this.md5 = md5;
        this.langCode = langCode;
        Map<String, String> read = new HashMap<>();
        JSONObject json = new JSONObject();
        // A null array gives an empty table with no welcome message.
        for (int i = 0; strings != null && i < strings.length(); i++) {
            JSONObject entry = strings.optJSONObject(i);
            // Entries that are not objects or have no name are skipped. A missing content is
            // stored as "".
            String name = entry == null ? null : entry.optString("name", null);
            if (name == null) {
                continue;
            }
            String text = entry.optString("content", "");
            // A later entry with the same name overwrites an earlier one, in both the map and the
            // stored JSON.
            read.put(name, text);
            try {
                json.put(name, text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.values = read;
        this.strings = json.toString();
        this.fp__account_login_welcome = read.get("fp__account_login_welcome");
    }

    /** @return the md5 of the resource the strings come from */
    public String getMd5() {
        return md5;
    }

    /** @return the language code */
    public String getLangCode() {
        return langCode;
    }

    /**
     * @param key the string's name, for example "fp__account_login_welcome"
     * @return its text, or "" when the table has no such string
     */
    public synchronized String getResourceString(String key) {
        // synchronized keeps two callers from building the map at once; after the first call the
        // map is reused.
        if (values == null) {
            values = new HashMap<>();
            try {
                // A null column parses as an empty object. If the JSON is malformed, the map stays
                // empty and is kept, so every later lookup returns "".
                JSONObject json = new JSONObject(strings == null ? "{}" : strings);
                for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                    String name = names.next();
                    values.put(name, json.optString(name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String text = values.get(key);
        return text == null ? "" : text;
    }
}
