/*
 * Part of the Play billing stand-in (see BillingClient): one product of the store's catalogue,
 * read from its JSON form: productId, type ("subs" or "inapp"), name, description; a subscription
 * has subscriptionOfferDetails [{basePlanId, offerId?, offerToken, pricingPhases [{formattedPrice,
 * priceAmountMicros, priceCurrencyCode, billingPeriod}]}]; a one-time product has
 * oneTimePurchaseOfferDetailsList [{offerId?, rentalDetails?, offerToken, formattedPrice,
 * priceAmountMicros, priceCurrencyCode}] and/or its default offer oneTimePurchaseOfferDetails {...}.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
  private final JSONObject json;
  private final List<SubscriptionOfferDetails> subscriptionOffers;
  private final List<OneTimePurchaseOfferDetails> oneTimeOffers;

  ProductDetails(final JSONObject json) throws JSONException {
    this.json = json;
    final JSONArray subs = json.optJSONArray("subscriptionOfferDetails");
    final JSONArray oneTime = json.optJSONArray("oneTimePurchaseOfferDetailsList");
    subscriptionOffers = subs == null ? null : new ArrayList<>();
    oneTimeOffers = oneTime == null ? null : new ArrayList<>();
    for (int i = 0; subs != null && i < subs.length(); i++) {
      subscriptionOffers.add(new SubscriptionOfferDetails(subs.getJSONObject(i)));
    }
    for (int i = 0; oneTime != null && i < oneTime.length(); i++) {
      oneTimeOffers.add(new OneTimePurchaseOfferDetails(oneTime.getJSONObject(i)));
    }
  }

  /** A JSON string, or null where the key is missing or null. */
  static String string(final JSONObject json, final String key) {
    return json.isNull(key) ? null : json.optString(key);
  }

  public String getProductId() {
    return string(json, "productId");
  }

  public String getProductType() {
    return string(json, "type");
  }

  public String getName() {
    return string(json, "name");
  }

  public String getDescription() {
    return string(json, "description");
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOffers;
  }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
    return oneTimeOffers;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    final JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
    return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
  }

  public static final class SubscriptionOfferDetails {
    private final JSONObject json;
    private final PricingPhases phases;

    SubscriptionOfferDetails(final JSONObject json) throws JSONException {
      this.json = json;
      final List<PricingPhase> list = new ArrayList<>();
      final JSONArray array = json.getJSONArray("pricingPhases");
      for (int i = 0; i < array.length(); i++) {
        list.add(new PricingPhase(array.getJSONObject(i)));
      }
      phases = new PricingPhases(list);
    }

    public String getBasePlanId() {
      return string(json, "basePlanId");
    }

    public String getOfferId() {
      return string(json, "offerId");
    }

    public String getOfferToken() {
      return string(json, "offerToken");
    }

    public PricingPhases getPricingPhases() {
      return phases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> list;

    PricingPhases(final List<PricingPhase> list) {
      this.list = list;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return list;
    }
  }

  public static final class PricingPhase {
    private final JSONObject json;

    PricingPhase(final JSONObject json) {
      this.json = json;
    }

    public String getFormattedPrice() {
      return string(json, "formattedPrice");
    }

    public long getPriceAmountMicros() {
      return json.optLong("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
      return string(json, "priceCurrencyCode");
    }

    public String getBillingPeriod() {
      return string(json, "billingPeriod");
    }
  }

  public static final class OneTimePurchaseOfferDetails {
    private final JSONObject json;

    OneTimePurchaseOfferDetails(final JSONObject json) {
      this.json = json;
    }

    public String getOfferId() {
      return string(json, "offerId");
    }

    public RentalDetails getRentalDetails() {
      return json.isNull("rentalDetails") ? null : new RentalDetails();
    }

    public String getOfferToken() {
      return string(json, "offerToken");
    }

    public String getFormattedPrice() {
      return string(json, "formattedPrice");
    }

    public long getPriceAmountMicros() {
      return json.optLong("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
      return string(json, "priceCurrencyCode");
    }

    /** Marks a rental offer; the plugin only asks whether there is one. */
    public static final class RentalDetails {
      /**
       * This stub's RentalDetails carries no data, while the Play library's class also reports the
       * rental period and the expiration period.
       */
      RentalDetails() {
      }
    }
  }
}
