/*
 * Starts the Google Play purchase screen for a product once its order has been created. It looks
 * up the cached ProductDetails for the owner's productId, builds a single ProductDetailsParams
 * entry, and launches the billing flow on the current activity with the user id as account id and
 * the provider id as profile id.
 */
package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

class LaunchBillingFlowTask implements Runnable {
    final CargoUploadCallback owner;
    final String providerId;

    LaunchBillingFlowTask(CargoUploadCallback owner, String providerId) {
        this.owner = owner;
        this.providerId = providerId;
    }

    public void run() {
        ProductDetails productDetails = (ProductDetails) this.owner.helper.mSkuDetails.get(this.owner.productId);
        BillingFlowParams.ProductDetailsParams.Builder builder =
                BillingFlowParams.ProductDetailsParams.newBuilder();
        builder.setProductDetails(productDetails);
        // Subscriptions need an offer token; the first offer in the list is the one used, and
        // other product types go without one.
        if (productDetails.getProductType().equals("subs")) {
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails =
                    (ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0);
            builder.setOfferToken(subscriptionOfferDetails.getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(builder.build());

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, CGGoogleiabHelper.LOG_TAG, String.format("start payment api, productId:%s mUid:%s providerId:%s", new Object[]{this.owner.productId,
                this.owner.helper.mUid, this.providerId}));

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).setObfuscatedAccountId(this.owner.helper.mUid).setObfuscatedProfileId(this.providerId).build();
        CGGoogleiabHelper.billingClient.launchBillingFlow(ContextConstantUtils.getCurrentActivity(), billingFlowParams);
    }
}
