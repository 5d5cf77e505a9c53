// Stand-in for the Play Billing Library's ProductDetails (not served here; Play Billing 8 shape,
// only the members the SDK calls). Details are made by BillingClient.registerProduct: a one-time
// product has one price, a subscription one offer of one pricing phase.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * A product of the store: its ids, texts and price.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, String title, String description, long priceAmountMicros,
                   String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        String formattedPrice = format(priceAmountMicros, priceCurrencyCode);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            PricingPhase phase = new PricingPhase(formattedPrice, priceAmountMicros, priceCurrencyCode);
            this.oneTimeOffer = null;
            // The offer token is the readable "id:offer" here; Play gives an opaque token.
            this.subscriptionOffers = Collections.singletonList(
                    new SubscriptionOfferDetails(productId + ":offer", new PricingPhases(Collections.singletonList(phase))));
        } else {
            this.oneTimeOffer = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
            this.subscriptionOffers = null;
        }
    }

    private static String format(long priceAmountMicros, String currencyCode) {
        // Always US formatting, so 1990000 micros in EUR give "€1.99"; the Play store formats for
        // the user instead.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (RuntimeException e) {
            return (priceAmountMicros / 1e6) + " " + currencyCode;
        }
        return format.format(priceAmountMicros / 1e6);
    }

    /** @return the product id */
    public String getProductId() {
        return productId;
    }

    /** @return BillingClient.ProductType.INAPP or SUBS */
    public String getProductType() {
        return productType;
    }

    /** @return the title shown in the store, with the app's name */
    public String getTitle() {
        return title;
    }

    /** @return the product's name */
    public String getName() {
        // Same text as getTitle here; the Play library's getTitle adds the app's name and this one
        // does not.
        return title;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the price of a one-time product, null for a subscription */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /** @return the offers of a subscription, null for a one-time product */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + ", title=" + title + "}";
    }

    /**
     * The price of a one-time product.
     */
    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * One offer of a subscription.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        /** @return the token that selects this offer in a purchase flow */
        public String getOfferToken() {
            return offerToken;
        }

        /** @return the offer's pricing phases */
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    /**
     * The pricing phases of a subscription offer.
     */
    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        /** @return the phases, in order */
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * One pricing phase of a subscription offer.
     */
    public static final class PricingPhase extends Price {
        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            super(formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * A price: what a one-time offer and a subscription's pricing phase both carry.
     */
    static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /** @return the price with its currency, for display */
        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** @return the price in millionths of the currency unit */
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /** @return the ISO 4217 currency code */
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
