/*
 * Base for a media channel's account handling: subclasses must log in, log out and report isFake,
 * while newUser, afterLoginDoSomething and switchAccount default to doing nothing.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;

public abstract class CGAbstractMediaChAccount {

    public void newUser(String openId) {
        // do nothing
    }

    public abstract void loginMedia(CGCallback sdkCallback);

    public abstract boolean isFake();

    public void afterLoginDoSomething(CGMediaLoginResultBean loginResult) {

    }

    public void switchAccount(CGCallback callback) {
    }

    public abstract void logOutMedia(CGCallback callback);

}
