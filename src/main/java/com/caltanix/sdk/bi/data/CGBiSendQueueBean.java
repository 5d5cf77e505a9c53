/*
 * Serializable holder for one queued analytics event: user id, timestamp text, event name and an
 * element string.
 */
package com.caltanix.sdk.bi.data;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.typecollection.BiSingleEventName;

import java.io.Serializable;

public class CGBiSendQueueBean implements Serializable, Proguard {

    public String uid;
    public String timeStamp;
    public BiSingleEventName eventName;
    public String element;
}
