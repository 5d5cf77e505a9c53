// Stand-in for the Play Billing Library's QueryProductDetailsResult (Play Billing 8 shape; not
// served here).
package com.android.billingclient.api;

import java.util.List;

/**
 * The answer to a product details query: the products found and those not found.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    /** @return the products found */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    /** @return the products not found */
    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
