/*
 * Stand-in for Google Play Billing's BillingClient (the Play billing service cannot run here): only
 * the members PlayBillingPlugin calls. The store is reachable and answers unpaid. Product details
 * come from the catalogue handed to PlayStore; a launched purchase flow ends without payment
 * (USER_CANCELED, no purchases); queryPurchases finds none; acknowledging a token fails with
 * ITEM_NOT_OWNED, since this store never sold one. Listeners are called on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

  /** Response codes as Play Billing defines them. */
  public interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_NOT_OWNED = 8;
  }

  public interface ProductType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  private volatile boolean ready;

  private BillingClient(final PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(final Context context) {
    return new Builder();
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(final BillingClientStateListener stateListener) {
    ready = true;
    main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
  }

  public void endConnection() {
    ready = false;
  }

  public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                       final ProductDetailsResponseListener detailsListener) {
    final List<ProductDetails> found = new ArrayList<>();
    for (final QueryProductDetailsParams.Product product : params.products) {
      final ProductDetails details = PlayStore.find(product.productId, product.productType);
      if (details != null) found.add(details);
    }
    main.post(() -> detailsListener.onProductDetailsResponse(
        new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
  }

  /** Opens the purchase flow; the person leaves it without paying. */
  public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
    main.post(() -> listener.onPurchasesUpdated(
        new BillingResult(BillingResponseCode.USER_CANCELED, "Kauf ohne Zahlung beendet"), null));
    return new BillingResult(BillingResponseCode.OK, "");
  }

  public void queryPurchasesAsync(final QueryPurchasesParams params,
                                  final PurchasesResponseListener purchasesListener) {
    main.post(() -> purchasesListener.onQueryPurchasesResponse(
        new BillingResult(BillingResponseCode.OK, ""), Collections.<Purchase>emptyList()));
  }

  public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                  final AcknowledgePurchaseResponseListener ackListener) {
    main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(
        BillingResponseCode.ITEM_NOT_OWNED, "Unbekanntes Kauf-Token: " + params.purchaseToken)));
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(final PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(final PendingPurchasesParams params) {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
