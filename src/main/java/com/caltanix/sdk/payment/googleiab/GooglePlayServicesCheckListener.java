/*
 * Continues helper setup once the attempt to make Google Play services available finishes: success
 * goes on to create the billing client with the owner's callback data and reset flag, while
 * failure logs the exception message.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.utils.LogUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GooglePlayServicesCheckListener
        implements OnCompleteListener<Void> {
    final CGGoogleiabHelper$1 owner;

    GooglePlayServicesCheckListener(CGGoogleiabHelper$1 owner) {
        this.owner = owner;
    }

    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            owner.helper.createBillingClient(owner.callbackData, owner.resetHelperCount);
            return;
        }

        Exception exception = task.getException();
        LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, CGGoogleiabHelper.LOG_TAG, "makeGooglePlayServicesAvailable Failure :" + ((exception != null) ? exception.getMessage() : "null"));


        // Only when the reset flag is set does a failure zero the start counter and show the
        // services-unavailable error; otherwise the failure is just logged.
        if (owner.resetHelperCount) {
            owner.helper.startHelperCount.getAndSet(0);
            owner.helper.popGoogleServiceUnableError(owner.callbackData, owner.productId, owner.extraData);
        }
    }
}
