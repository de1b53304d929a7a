/* Part of the Play billing stand-in (see BillingClient). */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
