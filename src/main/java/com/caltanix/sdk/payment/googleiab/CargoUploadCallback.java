/*
 * Handles the outcome of the order-creation network step for a Google Play purchase, carrying the
 * purchase details fixed at construction. Failure only reports a fail process event; success
 * reports a success event, stores the provider id in a static field of the helper, tells the
 * payment delegate the order id is created, and queues a LaunchBillingFlowTask on the payment
 * thread pool.
 */
package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.CGPayment;

class CargoUploadCallback
        implements CGPayment.NetworkCallback {
    final CGGoogleiabHelper helper;

    final String productId;

    final String cpOrderId;

    final String callbackData;

    final String extraData;

    CargoUploadCallback(CGGoogleiabHelper helper, String productId, String cpOrderId, String callbackData, String extraData) {
        this.helper = helper;
        this.productId = productId;
        this.cpOrderId = cpOrderId;
        this.callbackData = callbackData;
        this.extraData = extraData;
    }

    public void fail(CGError error) {
        this.helper.sendProcessParams("payment-upload_throughCargo-fail", this.productId, this.cpOrderId, "", this.callbackData, this.extraData, CGPayment.PaymentClickType.normal, "", null);
    }

    public void success(String providerId) {
        this.helper.sendProcessParams("payment-upload_throughCargo-succ", this.productId, this.cpOrderId, providerId, this.callbackData, this.extraData, CGPayment.PaymentClickType.normal, "", null);
        CGGoogleiabHelper.providerId = providerId;
        this.helper.mCGPayment.sendResultToDelegate(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, this.productId, providerId, this.cpOrderId);
        this.helper.mCGPayment.addThreadPool(new LaunchBillingFlowTask(this, providerId));
    }
}
