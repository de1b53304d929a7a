/*
 * Part of the Play billing stand-in (see BillingClient): a purchase read from its JSON form
 * (productIds, purchaseToken, purchaseState, acknowledged, autoRenewing, purchaseTime, orderId,
 * obfuscatedAccountId) with its signature. This store never sells one; only test code makes one.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject json;

  public Purchase(final String jsonPurchaseInfo, final String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.json = new JSONObject(jsonPurchaseInfo);
  }

  public List<String> getProducts() {
    final List<String> products = new ArrayList<>();
    final JSONArray ids = json.optJSONArray("productIds");
    for (int i = 0; ids != null && i < ids.length(); i++) {
      products.add(ids.optString(i));
    }
    return products;
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public int getPurchaseState() {
    return json.optInt("purchaseState");
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged");
  }

  public boolean isAutoRenewing() {
    return json.optBoolean("autoRenewing");
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  public String getOrderId() {
    return ProductDetails.string(json, "orderId");
  }

  public AccountIdentifiers getAccountIdentifiers() {
    final String account = ProductDetails.string(json, "obfuscatedAccountId");
    return account == null ? null : new AccountIdentifiers(account);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
