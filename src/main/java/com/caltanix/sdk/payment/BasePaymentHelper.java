package com.caltanix.sdk.payment;

import android.app.Activity;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.google.gson.JsonObject;

/**
 * Base of the store adapters that CGPayment loads (for example googleiab.CGGoogleiabHelper). An
 * adapter is a module of its own: CGPayment passes it its config block through initialize and
 * forwards the lifecycle and login hooks to it.
 */
public abstract class BasePaymentHelper extends BaseModule {

    /**
     * Set by the adapter once its initialize has read its config.
     */
    protected boolean helperInitialized;

    /**
     * The activity the store's purchase UI is launched on. CGPayment sets it when it loads the
     * adapter, and every onResume takes the current activity again.
     */
    protected Activity mActivity;

    /**
     * @return whether the adapter is ready to sell: started and with its products known
     */
    public abstract boolean canMakePurchases();

    /**
     * Builds the "bi_data" payload of one product, sent with the adapter's requests to the payment
     * server.
     *
     * @param productId the product
     * @param extraData adapter data that may override the product's price, or null
     * @return the payload; empty when it cannot be built
     */
    protected abstract JsonObject createBaseDateToBiPayment(String productId, Object extraData);

    /**
     * Asks the store for the country of the user's store account.
     *
     * @param listener gets the country code; empty when the store gives none
     */
    public abstract void fetchStoreCountryCode(CGPayment.FetchStoreCountryCodeCallback listener);

    /**
     * Answers the store's country code ({@link #fetchStoreCountryCode}) as a success.
     *
     * @param callback gets the country code
     */
    protected void getISORegionCode(final CGResultCallback<String> callback) {
        // Only the success side of the callback is ever called here. The method reference adapts
        // onSuccess to the single method of FetchStoreCountryCodeCallback.
        fetchStoreCountryCode(callback::onSuccess);
    }

    @Override
    public void onResume() {
        // Replaces the activity set when the adapter was loaded, so the purchase UI opens on the
        // activity now current. A subclass that overrides onResume needs to call super to keep
        // this.
        mActivity = ContextConstantUtils.getCurrentActivity();
    }

    /**
     * Texts shared by the payment adapters.
     */
    protected static final class Constants {
        /**
         * RUM path reported when the payment server has answered the payload upload of a buy.
         */
        public static final String PAYMENT_GET_EXTRA = "payment_get_extra";
        /**
         * Log text written when the purchase is handed to the store's purchase UI.
         */
        public static final String BuyTips = "order created on the payment server, launching the store purchase flow";

        private Constants() {
        }
    }
}
