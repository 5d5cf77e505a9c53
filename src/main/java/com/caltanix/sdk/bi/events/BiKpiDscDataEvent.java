/*
 * Builds a core "dsc_data" event from a social-login JSON object, copying the social type,
 * picture, name, and the optional email and gender into event properties.
 */
package com.caltanix.sdk.bi.events;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

public class BiKpiDscDataEvent extends BiBaseEvent implements Proguard {
    public BiKpiDscDataEvent(JSONObject data) {
        super("dsc_data", EventTag.Core);

        ContextConstantUtils.getCurrentUser();
        try {
            // social_type, pic and name are read with getString, which throws when a key is
            // missing. The catch then drops every later property.
            String social_type=data.getString("social_type");
            if (social_type.equals("fb")){
                social_type="facebook";
            }
            properties.addProperty("social_type", social_type);
            String pic = data.getString("pic");
            if (!TextUtils.isEmpty(pic)) {
                properties.addProperty("icon", pic);
            }
            String name = data.getString("name");
            if (!TextUtils.isEmpty(name)) {
                properties.addProperty("nick_name", name);
            }
            // Email and gender are read only when present, and empty values are skipped the same
            // way as an empty pic or name.
            String email =data.has("email")?data.getString("email"):null;
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }
            String gender =data.has("gender")?data.getString("gender"):null;
            if (!TextUtils.isEmpty(gender)) {
                properties.addProperty("gender", gender);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
