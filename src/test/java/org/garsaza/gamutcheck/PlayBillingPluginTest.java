package org.garsaza.gamutcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.garsaza.gamutcheck.start.Phone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingPluginTest {
    private static final String CATALOGUE = "[{\"productId\":\"pro\",\"type\":\"subs\",\"name\":\"Pro\",\"description\":\"Alle Funktionen\","
        + "\"subscriptionOfferDetails\":["
        + "{\"basePlanId\":\"monthly\",\"offerToken\":\"tok-monthly\",\"pricingPhases\":["
        + "{\"formattedPrice\":\"0,00 €\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1W\"},"
        + "{\"formattedPrice\":\"4,99 €\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1M\"}]},"
        + "{\"basePlanId\":\"monthly\",\"offerId\":\"winter\",\"offerToken\":\"tok-winter\",\"pricingPhases\":["
        + "{\"formattedPrice\":\"2,99 €\",\"priceAmountMicros\":2990000,\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1M\"}]}]},"
        + "{\"productId\":\"lifetime\",\"type\":\"inapp\",\"name\":\"Lifetime\",\"description\":\"Einmalkauf\","
        + "\"oneTimePurchaseOfferDetailsList\":["
        + "{\"offerId\":\"rent\",\"rentalDetails\":{},\"offerToken\":\"tok-rent\",\"formattedPrice\":\"1,99 €\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\"},"
        + "{\"offerToken\":\"\",\"formattedPrice\":\"19,99 €\",\"priceAmountMicros\":19990000,\"priceCurrencyCode\":\"EUR\"}]}]";

    private Phone phone;
    private Web web;

    @Before
    public void start() throws Exception {
        PlayStore.setCatalogue(new JSONArray(CATALOGUE));
        phone = Phone.start(true, true);
        web = new Web(phone);
    }

    @After
    public void stop() {
        phone.close();
    }

    private JSONObject products() throws Exception {
        return web.call("PlayBilling", "getProducts", "{\"subs\":[\"pro\"],\"inapp\":[\"lifetime\",7]}");
    }

    @Test
    public void getProductsMapsBasePlansAndTheOneTimeOffer() throws Exception {
        JSONArray products = products().getJSONObject("data").getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject pro = products.getJSONObject(0);
        assertEquals("subs", pro.getString("type"));
        assertEquals("Pro", pro.getString("name"));
        JSONArray offers = pro.getJSONArray("offers");
        assertEquals("the special offer is left out", 1, offers.length());
        JSONObject monthly = offers.getJSONObject(0);
        assertEquals("tok-monthly", monthly.getString("offerToken"));
        assertEquals("the last pricing phase is the plan's price", 4990000, monthly.getLong("priceMicros"));
        assertEquals("P1M", monthly.getString("billingPeriod"));
        JSONObject lifetime = products.getJSONObject(1);
        assertEquals("inapp", lifetime.getString("type"));
        JSONObject buy = lifetime.getJSONArray("offers").getJSONObject(0);
        assertEquals("the purchase offer, not the rental", "19,99 €", buy.getString("formattedPrice"));
        assertTrue(buy.isNull("offerToken"));
        assertTrue(buy.isNull("basePlanId"));
        assertTrue(buy.isNull("billingPeriod"));
    }

    @Test
    public void purchaseNeedsLoadedProductAndAccountAndEndsUnpaid() throws Exception {
        JSONObject unknown = web.call("PlayBilling", "purchase", "{\"productId\":\"pro\",\"accountId\":\"a1\"}");
        assertEquals(String.valueOf(BillingResponseCode.ITEM_UNAVAILABLE), unknown.getJSONObject("error").getString("code"));
        products();
        JSONObject noAccount = web.call("PlayBilling", "purchase", "{\"productId\":\"pro\"}");
        assertEquals(String.valueOf(BillingResponseCode.DEVELOPER_ERROR), noAccount.getJSONObject("error").getString("code"));
        JSONObject unpaid = web.call("PlayBilling", "purchase",
            "{\"productId\":\"pro\",\"offerToken\":\"tok-monthly\",\"accountId\":\"a1\"}");
        assertTrue(unpaid.getBoolean("success"));
        assertEquals(BillingResponseCode.USER_CANCELED, unpaid.getJSONObject("data").getInt("code"));
        assertEquals(0, unpaid.getJSONObject("data").getJSONArray("purchases").length());
    }

    @Test
    public void queryPurchasesFindsNoneAndAPaidPurchaseArrivesAsEvent() throws Exception {
        JSONObject none = web.call("PlayBilling", "queryPurchases", "{}");
        assertEquals(0, none.getJSONObject("data").getJSONArray("purchases").length());
        String updates = web.listen("PlayBilling", "purchasesUpdated");
        PlayBillingPlugin plugin = (PlayBillingPlugin) phone.bridge.getPlugin("PlayBilling").getInstance();
        Purchase paid = new Purchase("{\"productIds\":[\"pro\"],\"purchaseToken\":\"t1\",\"purchaseState\":1,"
            + "\"acknowledged\":false,\"autoRenewing\":true,\"purchaseTime\":1700000000000,\"orderId\":\"GPA.1\","
            + "\"obfuscatedAccountId\":\"a1\"}", "sig");
        plugin.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), List.of(paid));
        JSONObject event = web.awaitEvent(updates, 1);
        JSONObject purchase = event.getJSONArray("purchases").getJSONObject(0);
        assertEquals("t1", purchase.getString("purchaseToken"));
        assertEquals("pro", purchase.getJSONArray("products").getString(0));
        assertEquals("a1", purchase.getString("obfuscatedAccountId"));
        assertFalse(purchase.getBoolean("acknowledged"));
    }

    @Test
    public void acknowledgeNeedsATokenTheStoreSold() throws Exception {
        JSONObject missing = web.call("PlayBilling", "acknowledge", "{}");
        assertEquals(String.valueOf(BillingResponseCode.DEVELOPER_ERROR), missing.getJSONObject("error").getString("code"));
        JSONObject unsold = web.call("PlayBilling", "acknowledge", "{\"purchaseToken\":\"never-sold\"}");
        assertFalse(unsold.getBoolean("success"));
        assertEquals(String.valueOf(BillingResponseCode.ITEM_NOT_OWNED), unsold.getJSONObject("error").getString("code"));
    }
}
