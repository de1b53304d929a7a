/* Part of the Play billing stand-in (see BillingClient). */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  final String purchaseToken;

  private AcknowledgePurchaseParams(final String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private String purchaseToken;

    public Builder setPurchaseToken(final String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /**
     * Unlike Play Billing, build here accepts an unset token.
     */
    public AcknowledgePurchaseParams build() {
      return new AcknowledgePurchaseParams(purchaseToken);
    }
  }
}
