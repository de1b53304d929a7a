/*
 * Bridges Google Play Billing to the web layer. Every plugin method goes through withClient, which
 * runs its work on the main thread once the BillingClient is connected, and all queued requests
 * share one connection attempt. Store callbacks are posted back to the main handler, so the
 * details cache, purchaseCall and the waiting lists are only touched there. getProducts must run
 * before purchase, because purchase looks up the ProductDetails that getProducts cached. A
 * purchase keeps its call open in purchaseCall until onPurchasesUpdated resolves it; results that
 * arrive with no open call go out as purchasesUpdated events.
 */
package org.garsaza.gamutcheck;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Capacitor-Plugin, das die Google-Play-Abrechnung über die {@link BillingClient}-API anbindet.
 *
 * <p>Das Web-JS spricht das Plugin über {@code PlayBilling} an. Verarbeitet werden:
 * <ul>
 *   <li>Produktdetails inkl. Preis/Abrechnungszeitraum ("getProducts"),</li>
 *   <li>das Starten des nativen Google-Play-Kaufdialogs ("purchase") sowie das Entgegennehmen
 *       von Käufen über {@link PurchasesUpdatedListener},</li>
 *   <li>die vorhandenen Käufe ("queryPurchases"),</li>
 *   <li>das Bestätigen von Käufen ("acknowledge").</li>
 * </ul>
 *
 * <p>Das Plugin verbucht nichts selbst: es liefert die vom Store bereitgestellten Rohdaten
 * (Kaufobjekte inkl. {@code purchaseToken}) an die JS-Schicht.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

  /**
   * The fields below are read and written from tasks posted to this handler, so all access happens
   * on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Built in load and ended in handleOnDestroy. withClient calls isReady on it, so load must have
   * run first.
   */
  private BillingClient client;

  /** Zuletzt geladene Produktdetails, nach Produkt-ID. */
  private final Map<String, ProductDetails> details = new HashMap<>();

  /** Aufruf des laufenden Kaufs; es darf nur einer gleichzeitig offen stehen. */
  private PluginCall purchaseCall;

  /** Fragen, die auf eine fertige Verbindung warten. */
  private final List<Runnable> waiting = new ArrayList<>();
  /**
   * Runs parallel to waiting: entry i is the call to reject if the connection attempt fails before
   * task i runs.
   */
  private final List<PluginCall> waitingCalls = new ArrayList<>();
  /**
   * True while a startConnection is pending. Setup completion and disconnect both clear it, so the
   * next withClient that finds the client not ready starts a new attempt.
   */
  private boolean connecting = false;

  /**
   * Pending one-time purchases are enabled, so a purchase can be reported as pending before
   * payment completes.
   */
  @Override
  public void load() {
    client = BillingClient.newBuilder(getContext())
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
  }

  @Override
  protected void handleOnDestroy() {
    if (client != null) {
      client.endConnection();
    }
    super.handleOnDestroy();
  }

  /**
   * Führt den Auftrag aus, sobald die Verbindung zu Google Play steht. Unterschiedliche Aufträge
   * warten auf denselben Verbindungsaufbau, damit nie zwei Verbindungsaufbauten parallel laufen.
   */
  private void withClient(final PluginCall call, final Runnable task) {
    // Posting first keeps the ready check and the queues on the main thread, whichever thread the
    // plugin method was called on.
    main.post(() -> {
      if (client.isReady()) {
        task.run();
        return;
      }
      waiting.add(task);
      waitingCalls.add(call);
      // A request that arrives during an attempt is only queued; the attempt already running will
      // run or reject it.
      if (connecting) return;
      connecting = true;
      client.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(final BillingResult result) {
          main.post(() -> {
            connecting = false;
            // The queues are copied and cleared before any task runs, so a task that calls
            // withClient again adds to the fresh lists, not to the ones being iterated.
            final List<Runnable> tasks = new ArrayList<>(waiting);
            final List<PluginCall> owners = new ArrayList<>(waitingCalls);
            waiting.clear();
            waitingCalls.clear();
            // On failure, every queued call is rejected with the setup's response code and nothing
            // is retried.
            if (result.getResponseCode() == BillingResponseCode.OK) {
              for (final Runnable entry : tasks) entry.run();
            } else {
              for (final PluginCall owner : owners) {
                reject(owner, result);
              }
            }
          });
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Only the flag is reset here. Queued entries stay in the lists, and the next withClient
          // that finds the client not ready starts a new connection.
          main.post(() -> connecting = false);
        }
      });
    });
  }

  /** Übersetzt ein Play-Billing-Ergebnis in eine Ablehnung mit dem Antwortcode als Fehlercode. */
  private static void reject(final PluginCall call, final BillingResult result) {
    // Falls back to the response code when Play sends no debug message: code 3 with an empty
    // message gives the text "Google Play: Antwortcode 3" and the error code "3".
    String message = result.getDebugMessage();
    if (message == null || message.isEmpty()) {
      message = "Google Play: Antwortcode " + result.getResponseCode();
    }
    call.reject(message, String.valueOf(result.getResponseCode()));
  }

  // --- Produkte --------------------------------------------------------------

  @PluginMethod
  public void getProducts(final PluginCall call) {
    // A missing array gives an empty list, so either product type may be left out.
    final List<String> subs = strings(call.getArray("subs"));
    final List<String> oneTime = strings(call.getArray("inapp"));
    final JSArray products = new JSArray();
    // Subscriptions are queried first and one-time products second, and both append to the same
    // array. The call resolves only after the second query; a failure in either one rejects it and
    // stops the chain.
    withClient(call, () -> query(call, subs, BillingClient.ProductType.SUBS, products,
        () -> query(call, oneTime, BillingClient.ProductType.INAPP, products, () -> {
          final JSObject out = new JSObject();
          out.put("products", products);
          call.resolve(out);
        })));
  }

  /** Fragt die Produktdetails eines Produkttyps ab und hängt sie an {@code products} an. */
  private void query(final PluginCall call, final List<String> ids, final String type,
                     final JSArray products, final Runnable then) {
    // With nothing to look up, it continues at once and leaves products unchanged.
    if (ids.isEmpty()) {
      then.run();
      return;
    }
    final List<QueryProductDetailsParams.Product> list = new ArrayList<>();
    for (final String id : ids) {
      list.add(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(id).setProductType(type).build());
    }
    final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(list).build();
    // The result is handled in a task posted to main, so the details cache is written only on the
    // main thread.
    client.queryProductDetailsAsync(params, (result, details) -> main.post(() -> {
      if (result.getResponseCode() != BillingResponseCode.OK) {
        reject(call, result);
        return;
      }
      for (final ProductDetails product : details.getProductDetailsList()) {
        // Entries are overwritten by ID and never cleared, so products from earlier loads stay
        // available to purchase.
        this.details.put(product.getProductId(), product);
        products.put(toJson(product));
      }
      then.run();
    }));
  }

  /** Bildet ein ProductDetails-Objekt samt seiner Angebote auf ein JSON-Objekt ab. */
  private static JSObject toJson(final ProductDetails product) {
    final JSObject full = new JSObject();
    full.put("productId", product.getProductId());
    // Any product type other than SUBS is reported as "inapp".
    final boolean sub = BillingClient.ProductType.SUBS.equals(product.getProductType());
    full.put("type", sub ? "subs" : "inapp");
    full.put("name", product.getName());
    full.put("description", product.getDescription());
    final JSArray offers = new JSArray();
    if (sub) {
      final List<ProductDetails.SubscriptionOfferDetails> list = product.getSubscriptionOfferDetails();
      if (list != null) {
        for (final ProductDetails.SubscriptionOfferDetails offer : list) {
          if (offer.getOfferId() != null) continue; // nur Basispläne ohne Sonderangebot
          final List<ProductDetails.PricingPhase> phases =
              offer.getPricingPhases().getPricingPhaseList();
          if (phases.isEmpty()) continue;
          // Takes the last pricing phase as the plan's regular price and billing period. With
          // phases [free week, 4.99 monthly], the offer shows 4.99 with a monthly period.
          final ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
          final JSObject json = new JSObject();
          json.put("basePlanId", offer.getBasePlanId());
          json.put("offerToken", offer.getOfferToken());
          json.put("formattedPrice", phase.getFormattedPrice());
          // Micros are millionths of the currency unit, so 4.99 appears as 4990000.
          json.put("priceMicros", phase.getPriceAmountMicros());
          json.put("currency", phase.getPriceCurrencyCode());
          json.put("billingPeriod", phase.getBillingPeriod());
          offers.put(json);
        }
      }
    } else {
      final ProductDetails.OneTimePurchaseOfferDetails offer = buyOption(product);
      if (offer != null) {
        final JSObject json = new JSObject();
        json.put("basePlanId", JSObject.NULL);
        final String token = offer.getOfferToken();
        // An empty or missing token is sent as JSON null, so the web side sees a single form of
        // "no token".
        json.put("offerToken", token == null || token.isEmpty() ? JSObject.NULL : token);
        json.put("formattedPrice", offer.getFormattedPrice());
        json.put("priceMicros", offer.getPriceAmountMicros());
        json.put("currency", offer.getPriceCurrencyCode());
        json.put("billingPeriod", JSObject.NULL); // Einmalkauf: keine Abrechnungsperiode
        offers.put(json);
      }
    }
    full.put("offers", offers);
    return full;
  }

  /**
   * Wählt das erste Einmalkauf-Angebot ohne {@code offerId} und ohne {@code rentalDetails};
   * gibt es keines, das Standardangebot des Produkts.
   */
  private static ProductDetails.OneTimePurchaseOfferDetails buyOption(final ProductDetails product) {
    final List<ProductDetails.OneTimePurchaseOfferDetails> offers =
        product.getOneTimePurchaseOfferDetailsList();
    // The list may be null. In that case, or when every entry has an offerId or rental details, it
    // falls back to the single-offer getter; if that also gives null, toJson leaves offers empty.
    if (offers != null) {
      for (final ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
        if (offer.getOfferId() == null && offer.getRentalDetails() == null) return offer;
      }
    }
    return product.getOneTimePurchaseOfferDetails();
  }

  // --- Kauf ------------------------------------------------------------------

  @PluginMethod
  public void purchase(final PluginCall call) {
    // offerToken and oldPurchaseToken are optional. Only productId and accountId are checked,
    // before any connection is made.
    final String productId = call.getString("productId");
    final String offerToken = call.getString("offerToken");
    final String accountId = call.getString("accountId");
    final String oldToken = call.getString("oldPurchaseToken");
    if (productId == null || accountId == null) {
      call.reject("productId und accountId fehlen", String.valueOf(BillingResponseCode.DEVELOPER_ERROR));
      return;
    }
    withClient(call, () -> {
      // Depends on the cache that getProducts filled; an ID that was never loaded is rejected with
      // ITEM_UNAVAILABLE as the code.
      final ProductDetails product = details.get(productId);
      if (product == null) {
        call.reject("Produkt unbekannt – bitte Produkte neu laden",
            String.valueOf(BillingResponseCode.ITEM_UNAVAILABLE));
        return;
      }
      // Only one flow may be open, because its result arrives through onPurchasesUpdated with
      // nothing that ties it to a particular call.
      if (purchaseCall != null) {
        call.reject("Es läuft bereits ein Kauf",
            String.valueOf(BillingResponseCode.ERROR));
        return;
      }
      final BillingFlowParams.ProductDetailsParams.Builder productParams =
          BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
      // For subscriptions, the offer token from getProducts selects the base plan. When the token
      // is empty it is left unset.
      if (offerToken != null && !offerToken.isEmpty()) {
        productParams.setOfferToken(offerToken);
      }
      final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
          // Verknüpft den Kauf mit dem Konto in der App.
          .setObfuscatedAccountId(accountId);
      if (oldToken != null && !oldToken.isEmpty()) {
        // Planwechsel: ersetzt das bisherige Abo mit anteilig verrechnetem Preis.
        builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldToken)
            .setSubscriptionReplacementMode(
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
            .build());
      }
      final BillingFlowParams params = builder.build();
      final AppCompatActivity activity = getActivity();
      // The check runs before purchaseCall is set, so a rejection here does not block later
      // purchases.
      if (activity == null) {
        call.reject("Keine Oberfläche für den Kaufdialog",
            String.valueOf(BillingResponseCode.ERROR));
        return;
      }
      // Set before launching so that an early onPurchasesUpdated already finds the call. It is
      // cleared again when launch fails, so the next purchase is not refused.
      purchaseCall = call;
      final BillingResult result = client.launchBillingFlow(activity, params);
      if (result.getResponseCode() != BillingResponseCode.OK) {
        purchaseCall = null;
        reject(call, result);
      }
    });
  }

  /** Nimmt Kaufergebnisse von Google Play entgegen. */
  @Override
  public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
    // Also runs for updates that no purchase call is waiting for, such as pending purchases that
    // complete later; those go out as events.
    main.post(() -> {
      final JSObject event = new JSObject();
      // The waiting call resolves even when the purchase was cancelled or failed, so the web layer
      // has to check code.
      event.put("code", result.getResponseCode());
      // purchases may be null; the result is then an empty array.
      event.put("purchases", toJson(purchases));
      // Ein wartender Kaufaufruf erhält das Ergebnis; sonst geht es als Ereignis an die JS-Schicht.
      final PluginCall waiting = purchaseCall;
      purchaseCall = null;
      if (waiting != null) {
        waiting.resolve(event);
      } else {
        notifyListeners("purchasesUpdated", event);
      }
    });
  }

  // --- Abgleich mit Google Play ----------------------------------------------

  /** Listet die aktuellen Käufe auf, erst die Abos, dann die Einmalkäufe. */
  @PluginMethod
  public void queryPurchases(final PluginCall call) {
    // The two queries run one after the other: the one-time query starts only after the
    // subscription query returns OK, and the first failure rejects the call.
    withClient(call, () -> {
      final JSArray purchases = new JSArray();
      client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
              .setProductType(BillingClient.ProductType.SUBS).build(),
          (result, subs) -> main.post(() -> {
            if (result.getResponseCode() != BillingResponseCode.OK) {
              reject(call, result);
              return;
            }
            append(purchases, subs);
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(),
                (oneTimeResult, oneTime) -> main.post(() -> {
                  if (oneTimeResult.getResponseCode() != BillingResponseCode.OK) {
                    reject(call, oneTimeResult);
                    return;
                  }
                  append(purchases, oneTime);
                  final JSObject out = new JSObject();
                  out.put("purchases", purchases);
                  call.resolve(out);
                }));
          }));
    });
  }

  /** Bestätigt einen Kauf bei Google Play. */
  @PluginMethod
  public void acknowledge(final PluginCall call) {
    final String token = call.getString("purchaseToken");
    // Only null is rejected here; an empty token is still sent to Play.
    if (token == null) {
      call.reject("purchaseToken fehlt", String.valueOf(BillingResponseCode.DEVELOPER_ERROR));
      return;
    }
    // On success the call resolves with the response code; any other code rejects it.
    withClient(call, () -> client.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), result -> main.post(() -> {
          if (result.getResponseCode() != BillingResponseCode.OK) {
            reject(call, result);
          } else {
            final JSObject out = new JSObject();
            out.put("code", result.getResponseCode());
            call.resolve(out);
          }
        })));
  }

  // --- Abbildungen ------------------------------------------------------------

  private static void append(final JSArray target, final List<Purchase> purchases) {
    // A null list appends nothing, so callers need no check of their own.
    if (purchases == null) return;
    for (final Purchase purchase : purchases) target.put(toJson(purchase));
  }

  private static JSArray toJson(final List<Purchase> purchases) {
    final JSArray out = new JSArray();
    append(out, purchases);
    return out;
  }

  /** Bildet einen Kauf auf ein JSON-Objekt ab. */
  private static JSObject toJson(final Purchase purchase) {
    final JSObject json = new JSObject();
    final JSArray products = new JSArray();
    // A purchase can cover several product IDs, and all of them are listed in the store's order.
    for (final String id : purchase.getProducts()) products.put(id);
    json.put("products", products);
    json.put("purchaseToken", purchase.getPurchaseToken());
    json.put("purchaseState", purchase.getPurchaseState());
    json.put("acknowledged", purchase.isAcknowledged());
    json.put("autoRenewing", purchase.isAutoRenewing());
    json.put("purchaseTime", purchase.getPurchaseTime());
    json.put("orderId", purchase.getOrderId() == null ? JSObject.NULL : purchase.getOrderId());
    final String account = purchase.getAccountIdentifiers() == null ? null
        : purchase.getAccountIdentifiers().getObfuscatedAccountId();
    json.put("obfuscatedAccountId", account == null ? JSObject.NULL : account);
    // Signierte Kopie der Kaufdaten.
    json.put("originalJson", purchase.getOriginalJson());
    // The signature is passed on as it is; no check happens here.
    json.put("signature", purchase.getSignature());
    return json;
  }

  /**
   * Keeps only string entries, so ["a", 1, "b"] gives [a, b]; a null array gives an empty list.
   */
  private static List<String> strings(final JSArray array) {
    final List<String> out = new ArrayList<>();
    if (array == null) return out;
    try {
      for (final Object entry : array.toList()) {
        if (entry instanceof String) out.add((String) entry);
      }
    } catch (final JSONException ignored) {
      // bis dahin gelesene Einträge bleiben erhalten
    }
    return out;
  }
}
