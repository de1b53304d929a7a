/*
 * Part of the Play billing stand-in: the store's catalogue, as the Play Console would hold it. None
 * is built in; a run or a test hands it over as a JSON array of products (see ProductDetails).
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class PlayStore {
  private static volatile List<ProductDetails> catalogue = new ArrayList<>();

  private PlayStore() {
  }

  public static void setCatalogue(final JSONArray products) throws JSONException {
    final List<ProductDetails> list = new ArrayList<>();
    for (int i = 0; i < products.length(); i++) {
      list.add(new ProductDetails(products.getJSONObject(i)));
    }
    catalogue = list;
  }

  static ProductDetails find(final String productId, final String productType) {
    for (final ProductDetails product : catalogue) {
      if (product.getProductId().equals(productId) && product.getProductType().equals(productType)) {
        return product;
      }
    }
    return null;
  }
}
