package com.caltanix.sdk.bi.events;

import android.text.TextUtils;

import com.caltanix.sdk.bi.CGBi;

/**
 * The KPI event {@code new_user}, sent when the account server reports a new user.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    /**
     * Builds the event with the common properties and the install source when one is known.
     */
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
        String installSource = CGBi.getInstance().getInstallSource();
        // install_source is omitted when the BI module has none, never sent empty.
        if (!TextUtils.isEmpty(installSource)) {
            properties.addProperty("install_source", installSource);
        }
    }
}
