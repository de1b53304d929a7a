/* Part of the Play billing stand-in (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;

  /**
   * Unlike Play's result, this has no unfetched-product list.
   */
  QueryProductDetailsResult(final List<ProductDetails> productDetailsList) {
    this.productDetailsList = productDetailsList;
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }
}
