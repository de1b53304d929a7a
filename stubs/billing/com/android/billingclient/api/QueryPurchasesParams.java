/* Part of the Play billing stand-in (see BillingClient): the store has sold nothing of any type. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  private QueryPurchasesParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setProductType(final String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
