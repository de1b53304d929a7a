/*
 * Part of the Play billing stand-in (see BillingClient): what the plugin hands to the purchase
 * flow, which in this stand-in ends without payment whatever it holds.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  private BillingFlowParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * Every setter here drops its argument and build keeps nothing, while the Play library's
     * parameters carry the products, offer token, account id and replacement mode into the
     * purchase flow.
     */
    public Builder setProductDetailsParamsList(final List<ProductDetailsParams> list) {
      return this;
    }

    public Builder setObfuscatedAccountId(final String accountId) {
      return this;
    }

    public Builder setSubscriptionUpdateParams(final SubscriptionUpdateParams params) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }

  public static final class ProductDetailsParams {
    private ProductDetailsParams() {
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setProductDetails(final ProductDetails details) {
        return this;
      }

      public Builder setOfferToken(final String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams();
      }
    }
  }

  public static final class SubscriptionUpdateParams {
    private SubscriptionUpdateParams() {
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public interface ReplacementMode {
      int CHARGE_PRORATED_PRICE = 2;
    }

    public static final class Builder {
      public Builder setOldPurchaseToken(final String token) {
        return this;
      }

      public Builder setSubscriptionReplacementMode(final int mode) {
        return this;
      }

      public SubscriptionUpdateParams build() {
        return new SubscriptionUpdateParams();
      }
    }
  }
}
